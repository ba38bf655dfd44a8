/*
 * Part of the stand-in server written for this project's tests and start example (see StandIn): builds
 * the imageboard's and the captcha service's pages from the stand-in's posts, in the format agreed with
 * PonyachReaderUtils.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pages
{
	private static final int PAGE_THREADS = 5, SHOWN_REPLIES = 3, CUT_CHARS = 600, CUT_LINES = 15;
	private static final Pattern QUOTE = Pattern.compile(">>(\\d{1,9})");
	private static final String BARE = "<html><head><meta charset=\"utf-8\"></head><body>";

	private Pages()
	{}

	static StandIn.Reply html(String page, long modified)
	{
		return new StandIn.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), modified);
	}

	static StandIn.Reply notFound()
	{
		return new StandIn.Reply(404, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>404</title></head><body><h1 class=\"error\">404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8), 0);
	}

	/** The answer to a post (dated now: it is no page that changes). */
	static StandIn.Reply answer(String body)
	{
		return html(BARE + body + "</body></html>", System.currentTimeMillis());
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String boardList(StandIn s)
	{
		StringBuilder sb = new StringBuilder("<div class=\"boardlist\">[");
		String sep = " ";
		for (String b : s.boards.keySet())
		{
			sb.append(sep).append("<a href=\"/").append(b).append("/\">").append(b).append("</a>");
			sep = " / ";
		}
		return sb.append(" ]</div>\n").toString();
	}

	static StandIn.Reply main(StandIn s)
	{
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Главная</title></head><body>\n");
		sb.append(boardList(s)).append("<div class=\"logo\">Главная</div>\n<script>var boards = [");
		String sep = "";
		for (String b : s.boards.keySet())
		{
			sb.append(sep).append('\'').append(b).append('\'');
			sep = ", ";
		}
		return html(sb.append("];</script>\n</body></html>\n").toString(), s.last_change);
	}

	/** Head, board list, logo and post form of a board or thread page, up to the opened delform. */
	private static StringBuilder top(StandIn s, String board)
	{
		String title = escape(s.boards.get(board));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body>\n");
		sb.append(boardList(s)).append("<div class=\"logo\">").append(title).append("</div>\n");
		sb.append("<form id=\"postform\" action=\"/board.php\" method=\"post\" enctype=\"multipart/form-data\">\n<input type=\"hidden\" name=\"board\" value=\"").append(board).append("\">\n");
		sb.append("<input type=\"hidden\" id=\"recaptcha_key\" value=\"").append(StandIn.KEY).append("\">\n");
		if (board.equals("pa"))
			sb.append("<input type=\"button\" value=\"Paint!\">\n");
		return sb.append("</form>\n<form id=\"delform\" action=\"/board.php\" method=\"post\">\n");
	}

	private static void thread(StandIn s, StringBuilder sb, StandIn.Post op, List<StandIn.Post> replies, boolean cut)
	{
		sb.append("<div id=\"thread").append(op.num).append(op.board).append("\">\n<div class=\"oppost pstnode\" id=\"post").append(op.num).append("\">\n");
		post(s, sb, op, cut);
		sb.append("</div>\n");
		for (StandIn.Post p : replies)
			reply(s, sb, p, cut);
		sb.append("</div>\n");
	}

	private static void reply(StandIn s, StringBuilder sb, StandIn.Post p, boolean cut)
	{
		sb.append("<table><tbody><tr><td class=\"reply pstnode\" id=\"post").append(p.num).append("\">\n");
		post(s, sb, p, cut);
		sb.append("</td></tr></tbody></table>\n");
	}

	private static String link(StandIn.Post p)
	{
		return "/" + p.board + "/res/" + p.thread + ".html#" + p.num;
	}

	/** A post's inner markup; cut: abbreviated as on board pages. */
	private static void post(StandIn s, StringBuilder sb, StandIn.Post p, boolean cut)
	{
		sb.append("<a name=\"").append(p.num).append("\"></a>\n<label><span class=\"filetitle\">").append(escape(p.subject));
		sb.append("</span> <span class=\"postername\">").append(escape(p.name)).append("</span><span class=\"postertrip\"></span> ");
		sb.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(p.date))).append("</label>\n");
		sb.append("<span class=\"reflink\"><a href=\"").append(link(p)).append("\">№").append(p.num).append("</a></span>\n");
		if (p.image != null)
		{
			String src = "/" + p.board + "/src/" + p.num + "." + p.ext;
			sb.append("<div class=\"fileinfo\"><a href=\"").append(src).append("\">").append(p.num).append('.').append(p.ext);
			sb.append("</a> <span class=\"filesize\">").append(Math.max(1, Math.round(p.image.length / 1024.0))).append(" KB</span> <span class=\"filedims\">");
			sb.append(p.width).append('x').append(p.height).append("</span></div>\n<a class=\"imglink\" href=\"").append(src);
			sb.append("\"><img class=\"thumb\" src=\"/").append(p.board).append("/thumb/").append(p.num).append("s.png\"></a>\n");
		}
		String text = p.message;
		if (cut)
		{
			String[] lines = text.split("\n", -1);
			if (lines.length > CUT_LINES)
				text = String.join("\n", Arrays.copyOf(lines, CUT_LINES));
			if (text.length() > CUT_CHARS)
				text = text.substring(0, CUT_CHARS);
		}
		sb.append("<blockquote class=\"message\">").append(message(s, p.board, text));
		if (text.length() < p.message.length())
			sb.append("<div class=\"abbrev\">Сообщение слишком длинное. <a href=\"").append(link(p)).append("\">Полный текст</a></div>");
		sb.append("</blockquote>\n");
	}

	/** Text as HTML: escaped, line breaks as br, >>N quotes of posts on the board as links. */
	private static String message(StandIn s, String board, String text)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = QUOTE.matcher(text);
		int last = 0;
		while (m.find())
		{
			sb.append(escape(text.substring(last, m.start())));
			StandIn.Post q = s.posts.get(Integer.parseInt(m.group(1)));
			if (q != null && q.board.equals(board))
				sb.append("<a class=\"ref\" href=\"").append(link(q)).append("\">&gt;&gt;").append(m.group(1)).append("</a>");
			else
				sb.append(escape(m.group()));
			last = m.end();
		}
		return sb.append(escape(text.substring(last))).toString().replace("\n", "<br>");
	}

	/** Board page n, or null when it doesn't exist. */
	static StandIn.Reply board(StandIn s, String board, int n)
	{
		List<StandIn.Post> ops = s.threads.get(board);
		int pages = Math.max(1, (ops.size() + PAGE_THREADS - 1) / PAGE_THREADS);
		if (n < 0 || n >= pages)
			return null;
		StringBuilder sb = top(s, board);
		for (StandIn.Post op : ops.subList(n * PAGE_THREADS, Math.min(ops.size(), (n + 1) * PAGE_THREADS)))
			thread(s, sb, op, op.replies.subList(Math.max(0, op.replies.size() - SHOWN_REPLIES), op.replies.size()), true);
		sb.append("</form>\n<div class=\"pages\">");
		for (int i = 0; i < pages; i++)
			sb.append(i == 0 ? "" : " ").append("[<a href=\"/").append(board).append(i == 0 ? "/" : "/" + i + ".html").append("\">").append(i).append("</a>]");
		return html(sb.append("</div>\n</body></html>\n").toString(), s.last_change);
	}

	static StandIn.Reply thread(StandIn s, StandIn.Post op)
	{
		StringBuilder sb = top(s, op.board);
		thread(s, sb, op, op.replies, false);
		return html(sb.append("</form>\n</body></html>\n").toString(), s.last_change);
	}

	/** update.php and read.php: just the posts' elements. */
	static StandIn.Reply bare(StandIn s, List<StandIn.Post> posts)
	{
		StringBuilder sb = new StringBuilder(BARE);
		for (StandIn.Post p : posts)
		{
			if (p.num == p.thread)
			{
				sb.append("<div class=\"oppost pstnode\" id=\"post").append(p.num).append("\">\n");
				post(s, sb, p, false);
				sb.append("</div>\n");
			}
			else
				reply(s, sb, p, false);
		}
		return html(sb.append("</body></html>\n").toString(), s.last_change);
	}

	static StandIn.Reply captcha(StandIn s)
	{
		String link = s.captcha_required ? "<a href=\"http://" + StandIn.CAPTCHA_HOST + "/recaptcha/api/noscript?k=" + StandIn.KEY + "\">captcha</a>" : "";
		return html(BARE + link + "</body></html>\n", s.last_change);
	}

	static StandIn.Reply noscript(String challenge, boolean key_ok)
	{
		return html("<html><body>" + (key_ok ? "" : "<pre>Input error: k: Format of site key was invalid</pre>")
			+ "<form><img src=\"image?c=" + challenge + "\"><input type=\"hidden\" id=\"recaptcha_challenge_field\" name=\"recaptcha_challenge_field\" value=\""
			+ challenge + "\"></form></body></html>\n", System.currentTimeMillis());
	}

	/** rules.html, contacts.html or help.html: XHTML. */
	static StandIn.Reply info(String name)
	{
		String title, body;
		if (name.equals("rules.html"))
		{
			title = "Правила";
			body = "<p>Уважайте других посетителей.<br />Нарушения удаляются.</p>\n<table><tr><td>1.</td><td>Не вайпать.</td></tr><tr><td>2.</td><td>Не флудить.</td></tr></table>";
		}
		else if (name.equals("contacts.html"))
		{
			title = "Контакты";
			body = "<p>Пишите нам:<br /><a href=\"mailto:admin@ponyach.ru\">admin@ponyach.ru</a></p>";
		}
		else
		{
			title = "Помощь";
			body = "<p>Как пользоваться доской.<br />Разметка сообщений:</p>\n<table><tr><td>**текст**</td><td>жирный</td></tr><tr><td>*текст*</td><td>курсив</td></tr></table>\n<div class=\"spoilerbox\" style=\"display: none\">Ответы на частые вопросы.</div>";
		}
		return html("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"utf-8\" /><title>" + title
			+ "</title></head><body>\n<h2>" + title + "</h2>\n" + body + "\n</body></html>\n", StandIn.BORN);
	}
}
