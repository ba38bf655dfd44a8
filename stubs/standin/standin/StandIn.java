/*
 * Stand-in server written for this project's tests and start example (not the real services, which
 * can't be had here). On 127.0.0.1 it plays the imageboard (host ponyach.ru) and the captcha service
 * (host www.google.com) on HTTP port 80, and the crash service (rink.hockeyapp.net) on HTTPS port
 * 443. Pages are built from the posts it holds, in the format agreed with PonyachReaderUtils.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIn
{
	/** The captcha service's site key, shown as input#recaptcha_key. */
	static final String KEY = "standin-key";
	static final String CAPTCHA_HOST = "www.google.com";
	/** Time the static pages came to be. */
	static final long BORN = System.currentTimeMillis() / 1000 * 1000;
	private static final Pattern BOARD = Pattern.compile("/(\\w+)/(?:(\\d+)\\.html)?");
	private static final Pattern THREAD = Pattern.compile("/(\\w+)/res/(\\d+)\\.html");
	private static final Pattern SRC = Pattern.compile("/(\\w+)/src/(\\d+)\\.(\\w+)");
	private static final Pattern THUMB = Pattern.compile("/(\\w+)/thumb/(\\d+)s\\.png");
	private static final Pattern CRASH = Pattern.compile("/api/2/apps/([^/]+)/crashes");

	/** A post; an OP (thread == num) holds its replies. */
	static final class Post
	{
		int num, thread, width, height;
		String board, name, subject, message, ext;
		long date;
		byte[] image, thumb;
		final List<Post> replies = new ArrayList<Post>();
	}

	/** An answer: status, content type, body and Last-Modified (0: none). */
	static final class Reply
	{
		final int code;
		final String type;
		final byte[] body;
		final long modified;

		Reply(int code, String type, byte[] body, long modified)
		{
			this.code = code;
			this.type = type;
			this.body = body;
			this.modified = modified;
		}
	}

	private static StandIn instance;
	private final Object server_lock = new Object();
	private HttpServer http;
	private HttpsServer https;
	private HttpsConfigurator crash_ssl;

	final Map<String, String> boards = new LinkedHashMap<String, String>();
	/** Each board's OPs, the last bumped first. */
	final Map<String, List<Post>> threads = new HashMap<String, List<Post>>();
	final Map<Integer, Post> posts = new HashMap<Integer, Post>();
	private int next_num;
	long last_change;
	boolean captcha_required;
	private final Map<String, String> challenges = new HashMap<String, String>();
	private String last_challenge;
	private final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
	private final List<String> log = new ArrayList<String>();
	private final Random random = new Random();

	private StandIn()
	{}

	/** Starts the servers once per JVM (ports 80 and 443 on 127.0.0.1) or, when running, resets them: no posts, the given boards (title "/b/ - b" unless set), no captcha required, crash reports cleared, request log cleared, server up. */
	public static synchronized StandIn start(String... boards)
	{
		if (instance == null)
		{
			StandIn s = new StandIn();
			try
			{
				char[] pass = "standin".toCharArray();
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12")))
				{
					store.load(in, pass);
				}
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(keys.getKeyManagers(), null, null);
				s.crash_ssl = new HttpsConfigurator(ssl);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			instance = s;
		}
		synchronized (instance)
		{
			instance.boards.clear();
			instance.threads.clear();
			instance.posts.clear();
			instance.next_num = 1;
			instance.captcha_required = false;
			instance.challenges.clear();
			instance.last_challenge = null;
			instance.crashes.clear();
			instance.log.clear();
			for (String board : boards)
				instance.addBoard(board, null);
			instance.change();
		}
		instance.setUp(true);
		return instance;
	}

	/** Appends a board (bumps last change). A title without a leading "/" is shown as "/board/ - title". */
	public synchronized void addBoard(String board, String title)
	{
		if (title == null)
			title = board;
		boards.put(board, title.startsWith("/") ? title : "/" + board + "/ - " + title);
		threads.putIfAbsent(board, new ArrayList<Post>());
		change();
	}

	/** As if posted (no captcha asked); thread 0 = new thread. Returns the post number; a refusal throws IllegalArgumentException with its reason. */
	public synchronized int post(String board, int thread, String name, String subject, String message)
	{
		return post(board, thread, name, subject, message, null, null);
	}

	public synchronized int post(String board, int thread, String name, String subject, String message, String file_name, byte[] file)
	{
		List<Post> ops = threads.get(board);
		if (ops == null)
			throw new IllegalArgumentException("Неверная доска");
		Post op = findThread(board, thread);
		if (thread != 0 && op == null)
			throw new IllegalArgumentException("Тред не найден");
		message = message == null ? "" : message.replace("\r\n", "\n").replace('\r', '\n');
		if (file == null && message.trim().isEmpty())
			throw new IllegalArgumentException("Пустое сообщение");
		Post p = new Post();
		if (file != null)
			Images.attach(p, file);
		p.num = next_num++;
		p.board = board;
		p.name = name == null || name.trim().isEmpty() ? "Аноним" : name;
		p.subject = subject == null ? "" : subject;
		p.message = message;
		p.date = System.currentTimeMillis() / 1000 * 1000;
		change();
		if (op == null)
		{
			p.thread = p.num;
			ops.add(0, p);
		}
		else
		{
			p.thread = op.num;
			op.replies.add(p);
			ops.remove(op);
			ops.add(0, op);
		}
		posts.put(p.num, p);
		return p.num;
	}

	public synchronized void setCaptchaRequired(boolean required)
	{
		captcha_required = required;
		change();
	}

	/** The answer of a challenge handed out (null if unknown or used). */
	public synchronized String captchaAnswer(String challenge)
	{
		return challenges.get(challenge);
	}

	/** The newest challenge handed out. */
	public synchronized String lastChallenge()
	{
		return last_challenge;
	}

	/** Each: the form fields received plus "key" (the {key} path part). */
	public synchronized List<Map<String, String>> crashReports()
	{
		return new ArrayList<Map<String, String>>(crashes);
	}

	/** Every request received on port 80 as "METHOD host path?query", in order. */
	public synchronized List<String> requests()
	{
		return new ArrayList<String>(log);
	}

	/** false: ports 80 and 443 stop listening (connections refused), state kept; true: listen again. */
	public void setUp(boolean up)
	{
		synchronized (server_lock)
		{
			if (up && http == null)
			{
				try
				{
					http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
					https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
				http.createContext("/", this::serve);
				https.setHttpsConfigurator(crash_ssl);
				https.createContext("/", this::crash);
				startDaemon(http);
				startDaemon(https);
			}
			else if (!up && http != null)
			{
				http.stop(0);
				https.stop(0);
				http = null;
				https = null;
			}
		}
	}

	/** A small PNG of that size (a solid colour). */
	public static byte[] png(int width, int height)
	{
		return Images.solid(width, height);
	}

	/** The server's threads inherit the daemon flag of the thread that starts it, so none keeps the JVM alive. */
	private static void startDaemon(HttpServer server)
	{
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Bumps the last change time to max(now, previous + 1 s) in whole seconds and returns it. */
	private long change()
	{
		last_change = Math.max(System.currentTimeMillis() / 1000 * 1000, last_change + 1000);
		return last_change;
	}

	/** The OP of thread num on the board, or null. */
	Post findThread(String board, int num)
	{
		Post op = posts.get(num);
		return op != null && op.thread == num && op.board.equals(board) ? op : null;
	}

	private void serve(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		String method = ex.getRequestMethod();
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = Forms.query(query);
		Reply r;
		synchronized (this)
		{
			log.add(method + " " + host + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
			if (method.equals("POST"))
				r = path.equals("/board.php") && !host.equals(CAPTCHA_HOST) ? posted(ex.getRequestHeaders().getFirst("Content-Type"), body) : null;
			else if (!method.equals("GET") && !method.equals("HEAD"))
				r = null;
			else if (host.equals(CAPTCHA_HOST))
				r = captcha(path, q);
			else
				r = page(path, q);
		}
		send(ex, r == null ? Pages.notFound() : r);
	}

	/** The imageboard's GET pages; null when unknown. */
	private Reply page(String path, Map<String, String> q)
	{
		Matcher m;
		switch (path)
		{
			case "/":
				return Pages.main(this);
			case "/rules.html":
			case "/contacts.html":
			case "/help.html":
				return Pages.info(path.substring(1));
			case "/captcha.php":
				return Pages.captcha(this);
			case "/update.php":
			{
				Post op = findThread(q.getOrDefault("board", ""), Forms.number(q.get("threadid")));
				if (op == null)
					return null;
				List<Post> list = new ArrayList<Post>();
				int after = Forms.number(q.get("after"));
				for (Post p : op.replies)
					if (p.num > after)
						list.add(p);
				return Pages.bare(this, list);
			}
			case "/read.php":
			{
				Post op = findThread(q.getOrDefault("b", ""), Forms.number(q.get("t")));
				Post p = op == null ? null : posts.get(Forms.number(q.get("p")));
				return p == null || p.thread != op.num ? null : Pages.bare(this, List.of(p));
			}
		}
		if ((m = BOARD.matcher(path)).matches() && boards.containsKey(m.group(1)))
			return Pages.board(this, m.group(1), m.group(2) == null ? 0 : Forms.number(m.group(2)));
		if ((m = THREAD.matcher(path)).matches())
		{
			Post op = findThread(m.group(1), Forms.number(m.group(2)));
			return op == null ? null : Pages.thread(this, op);
		}
		if ((m = SRC.matcher(path)).matches() || (m = THUMB.matcher(path)).matches())
		{
			Post p = posts.get(Forms.number(m.group(2)));
			if (p == null || p.image == null || !p.board.equals(m.group(1)))
				return null;
			if (m.pattern() == THUMB)
				return new Reply(200, "image/png", p.thumb, p.date);
			return m.group(3).equals(p.ext) ? new Reply(200, "image/" + (p.ext.equals("jpg") ? "jpeg" : p.ext), p.image, p.date) : null;
		}
		return null;
	}

	/** POST /board.php: the post form. */
	private Reply posted(String type, byte[] body)
	{
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> f = Forms.multipart(type, body, files);
		try
		{
			if (captcha_required)
			{
				String answer = challenges.remove(f.getOrDefault("recaptcha_challenge_field", ""));
				if (answer == null || !answer.equals(f.get("recaptcha_response_field")))
					throw new IllegalArgumentException("Неверная капча");
			}
			int thread = Forms.number(f.getOrDefault("replythread", "0"));
			if (thread < 0)
				throw new IllegalArgumentException("Тред не найден");
			post(f.getOrDefault("board", ""), thread, f.get("name"), f.get("subject"), f.get("message"), f.get("imagefile"), files.get("imagefile"));
			return Pages.answer("<h1>Сообщение отправлено</h1>");
		}
		catch (IllegalArgumentException e)
		{
			return Pages.answer("<h1 class=\"error\">" + Pages.escape(e.getMessage()) + "</h1>");
		}
	}

	/** The captcha service: the noscript page (a new challenge each time) and the challenge's image. */
	private Reply captcha(String path, Map<String, String> q)
	{
		if (path.equals("/recaptcha/api/noscript"))
		{
			String challenge = String.format("%016x%08x", random.nextLong(), random.nextInt());
			StringBuilder answer = new StringBuilder();
			// The answer is five random lowercase letters, which Images.captcha draws as plain
			// upright black text on white, unlike reCAPTCHA's images of distorted words.
			for (int i = 0; i < 5; i++)
				answer.append((char) ('a' + random.nextInt(26)));
			challenges.put(challenge, answer.toString());
			last_challenge = challenge;
			return Pages.noscript(challenge, KEY.equals(q.get("k")));
		}
		String answer = path.equals("/recaptcha/api/image") ? challenges.get(q.getOrDefault("c", "")) : null;
		return answer == null ? null : new Reply(200, "image/png", Images.captcha(answer), System.currentTimeMillis());
	}

	/** The crash service on port 443: keeps each report. */
	private void crash(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		Matcher m = CRASH.matcher(ex.getRequestURI().getPath());
		if (!ex.getRequestMethod().equals("POST") || !m.matches())
		{
			send(ex, Pages.notFound());
			return;
		}
		Map<String, String> report = Forms.query(new String(body, StandardCharsets.UTF_8));
		report.put("key", m.group(1));
		synchronized (this)
		{
			crashes.add(report);
		}
		send(ex, new Reply(201, "application/json", "{\"status\":\"stored\"}".getBytes(StandardCharsets.UTF_8), 0));
	}

	/** Sends an answer; HEAD gets the same headers and no body. */
	private static void send(HttpExchange ex, Reply r) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.modified > 0)
			ex.getResponseHeaders().set("Last-Modified", Forms.httpDate(r.modified));
		if (ex.getRequestMethod().equals("HEAD"))
		{
			ex.getResponseHeaders().set("Content-Length", Integer.toString(r.body.length));
			ex.sendResponseHeaders(r.code, -1);
		}
		else
		{
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			ex.getResponseBody().write(r.body);
		}
		ex.close();
	}
}
