/*
 * Holds the callback interfaces and storage types that activities, fragments and the net service
 * pass between them, and the helpers that turn a fetched page into them. A page goes through
 * parsePost, which reads one post element into a PostStorage, then through makeText, which turns
 * the message markup into spanned text with post-link spans and the set of same-board posts it
 * answers; makePost and fillPost later put that into post views. Cached threads come back through
 * PostSaver and makePostsFromCached, and deserialized posts through readObject, and both end in
 * makeText because spans are not stored. The remaining helpers build request paths and link bars,
 * read preferences and start page activities.
 */
package org.oblavo.ponyach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.oblavo.ponyach.net.ExternalStorageCache;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.BoardPostText;

/**
 * Shared types and helpers: the page parser, the post views and the links between pages. The markup it reads is
 * the imageboard's: posts are ".pstnode" elements with an anchor named by the post number, a label with
 * .filetitle, .postername and .postertrip, an optional .fileinfo with a .thumb image, and the message in
 * blockquote.message, whose post links look like "/b/res/12.html#15".
 */
public class PonyachReaderUtils {

	public static final String LOG_TAG = "PonyachReaderUtils";

	/** A link to a post: board, thread and post number. */
	private static final Pattern POST_LINK = Pattern.compile("^(?:https?://[^/]+)?/(\\w+)/res/(\\d+)\\.html#(\\d+)$");

	public interface DocumentArrivedListener {
		void DocumentArrived(Document doc, String original_url);
		void FailToGetDocument(String original_url);
	}

	/**
	 * FileArrived returns true when the service should close the stream.
	 */
	public interface FileArrivedListener {
		boolean FileArrived(InputStream is, String original_url);
		void FailToGetFile(String original_url);
	}

	public interface AbstractConstructor {
		void construct(Document d);
		void onFailToGet();
	}

	public interface PostsContainer {
		int getChildCount();
		PostStorage getChildAt(int num);
		Vector<PostStorage> findAnswears(int num);
	}

	public interface ThreadsUpdateListener {
		void onThreadUpdated(String board, int thread, List<PostStorage> array);
	}

	public interface ThreadsStateListener {
		void onThreadAdded(String board, int thread);
		void onThreadRemoved(String board, int thread);
	}

	public static class ActivityStorage {
		public PonyachReaderActivity activity;
		public boolean first_init = true;

		public ActivityStorage(PonyachReaderActivity activity) {
			this.activity = activity;
		}
	}

	public static class FragmentStorage {
		public PonyachReaderFragment fragment;
		public int id;
		public boolean first_init = true;
		public long last_update_decline = -1;

		public FragmentStorage(PonyachReaderFragment fragment, int id) {
			this.fragment = fragment;
			this.id = id;
		}
	}

	/**
	 * One parsed post. Spans don't serialize, so data is rebuilt from data_src (the message markup) after
	 * deserialization.
	 */
	public static class PostStorage implements Serializable {
		private static final long serialVersionUID = 1L;

		public int id;
		public boolean is_op;
		public String name = "";
		public String trip = "";
		public String theme = "";
		public String label = "";
		public transient CharSequence data = "";
		public String data_src = "";
		public String board;
		public int thread;
		/**
		 * The tag of the fragment that shows the post; its PostRefSpans carry the tag too, which
		 * is why resetTag changes both.
		 */
		public String tag;
		/**
		 * Numbers of the same-board posts this one links to, kept sorted; makeText replaces it
		 * with a new set each time it runs.
		 */
		public TreeSet<Integer> set = new TreeSet<Integer>();
		public boolean has_image = false;
		public String img_href, img_src, img_name, img_weight;
		public int img_height, img_width;
		/**
		 * fillPost gives a selected non-OP post the highlighted background.
		 */
		public boolean selected = false;

		/**
		 * Java serialization leaves the transient data field null, and set holds whatever was
		 * stored; makeText rebuilds both from data_src once the default fields are read.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			makeText(this);
		}
	}

	/**
	 * The cache form of a post: makePostFromCached writes label and data_xml back into store and
	 * then rebuilds its text.
	 */
	public static class PostSaver {
		public PostStorage store;
		public String label;
		public String data_xml;
	}

	public static class ThreadSaver {
		public ArrayList<PostSaver> array;
		public int thread;
		public String board;

		public ThreadSaver(ArrayList<PostSaver> array, int thread, String board) {
			this.array = array;
			this.thread = thread;
			this.board = board;
		}

		/**
		 * Equal by board and thread alone, not by the posts held, so a lookup finds a thread's
		 * saver whatever it contains; hashCode uses the same two fields to stay consistent.
		 */
		@Override
		public boolean equals(Object o) {
			return (o instanceof ThreadSaver) && ((ThreadSaver) o).thread == thread && ((ThreadSaver) o).board.equals(board);
		}

		@Override
		public int hashCode() {
			return board.hashCode() * 31 + thread;
		}
	}

	public static class ThreadStorage {
		public String board;
		public int thread;
		/** 0 while the newest post of the thread is unknown. */
		public int last_post = 0;
		public boolean is_updating = false;

		public ThreadStorage(String board, int thread) {
			this.board = board;
			this.thread = thread;
		}

		/**
		 * For example, last_post 0 gives false even while no update is running.
		 */
		public boolean canUpdate() {
			return (last_post != 0) && !is_updating;
		}

		@Override
		public boolean equals(Object o) {
			// The same rule as ThreadSaver: only board and thread count, so last_post and
			// is_updating do not affect lookups.
			return (o instanceof ThreadStorage) && ((ThreadStorage) o).thread == thread && ((ThreadStorage) o).board.equals(board);
		}

		@Override
		public int hashCode() {
			return board.hashCode() * 31 + thread;
		}
	}

	/**
	 * A request of the net service. Its queue polls the highest priority first; at equal priority the higher
	 * CLASS_PRIORITY, then the older request.
	 */
	public static abstract class NetServiceRequest implements Comparable<NetServiceRequest> {
		/**
		 * Shared by every request class, so ids grow in creation order; compareTo relies on this
		 * to serve older requests first.
		 */
		private static final AtomicInteger last_id = new AtomicInteger(0);

		/**
		 * Ranks kinds of request at equal priority; subclasses set it.
		 */
		public int CLASS_PRIORITY = 0;
		public int priority;
		public int unique_id;
		public String original_path;
		public String path;
		public Map<String, String> params;
		public boolean caching;
		public boolean was_canceled = false;
		public boolean performing = false;

		public NetServiceRequest() {
			// 0 is the service's answer for a request that failed at once, so it is never handed out.
			do {
				// When the int range runs out, incrementAndGet wraps around through 0, and the
				// loop skips that value.
				unique_id = last_id.incrementAndGet();
			} while (unique_id == 0);
		}

		public abstract void perform();
		public abstract void cancel();

		@Override
		public int compareTo(NetServiceRequest o) {
			if (priority != o.priority)
				return (o.priority > priority) ? 1 : -1;
			if (CLASS_PRIORITY != o.CLASS_PRIORITY)
				return (o.CLASS_PRIORITY > CLASS_PRIORITY) ? 1 : -1;
			return (unique_id < o.unique_id) ? -1 : ((unique_id == o.unique_id) ? 0 : 1);
		}
	}

	public static abstract class OnActivityResultHandler {
		/**
		 * PonyachReaderActivity calls the handler only for results whose request code equals this
		 * one.
		 */
		public int request_code;

		public OnActivityResultHandler(int request_code) {
			this.request_code = request_code;
		}

		public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Lets the post text flow around the thumbnail: the first lines are indented by the image's width.
	 */
	public static class FloatingText implements LeadingMarginSpan.LeadingMarginSpan2 {
		private int lines = 0;
		private int width = 0;

		/**
		 * Until this is called, lines and width are 0 and the span indents nothing; makeText
		 * always adds the span with those zero values.
		 */
		public void setMargin(int lines, int width) {
			this.lines = lines;
			this.width = width;
		}

		@Override
		public int getLeadingMarginLineCount() {
			return lines;
		}

		@Override
		public int getLeadingMargin(boolean first) {
			// For a LeadingMarginSpan2, the layout passes first as true for the first
			// getLeadingMarginLineCount lines, so only those lines are indented by width.
			return first ? width : 0;
		}

		/**
		 * Draws nothing; the margin only leaves empty room.
		 */
		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
				CharSequence text, int start, int end, boolean first, Layout layout) {
		}
	}

	/**
	 * Parses one post element. paint tells a page of the drawing board; its posts read the same here. Returns null
	 * when the element is no post. Fills save's label and markup when save is given.
	 */
	public static PostStorage parsePost(Element post, boolean is_op, boolean paint, String board, String tag, int thread, Context context, PostSaver save) {
		// Any failure, such as a missing anchor or message block or a non-numeric number, ends in
		// the catch and yields null.
		try {
			PostStorage store = new PostStorage();
			// The first anchor with a name attribute holds the post number; for example, name "15"
			// gives id 15.
			store.id = Integer.parseInt(post.select("a[name]").first().attr("name"));
			store.is_op = is_op;
			store.board = board;
			// An OP parsed with thread 0 starts its own thread: OP 12 read from a board page gets
			// thread 12. Replies keep the thread passed in.
			store.thread = (is_op && thread == 0) ? store.id : thread;
			store.tag = tag;
			store.name = post.select(".postername").text();
			store.trip = post.select(".postertrip").text();
			store.theme = post.select(".filetitle").text();
			store.label = post.select("label").text();
			// The raw inner markup of the message; makeText builds the displayed text from it, and
			// caches keep it as data_xml.
			store.data_src = post.select("blockquote.message").first().html();
			Element thumb = post.select("img.thumb").first();
			if (thumb != null) {
				store.has_image = true;
				store.img_src = PonyachReaderNetService.makePonyURL(thumb.attr("src"));
				// The full image is the link that wraps the thumbnail.
				store.img_href = thumb.parent().attr("href");
				store.img_name = post.select(".fileinfo a").text();
				store.img_weight = post.select(".filesize").text();
				// ".filedims" text such as "800x600" gives width 800 and height 600; text without
				// an "x" makes dims[1] throw, and the method returns null.
				String[] dims = post.select(".filedims").text().split("x");
				store.img_width = Integer.parseInt(dims[0].trim());
				store.img_height = Integer.parseInt(dims[1].trim());
			}
			// Runs after data_src and board are set, so the links and the set of answered posts
			// come from this post's own markup and board.
			makeText(store);
			if (save != null) {
				save.label = store.label;
				save.data_xml = store.data_src;
			}
			return store;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot parse post " + board + "/" + thread + ": " + e);
			return null;
		}
	}

	public static PostStorage parseOpPost(Element thread, boolean paint, String board, String tag, Context context) {
		Element op = thread.select(".oppost").first();
		// Thread 0 makes the OP's own number its thread; a thread element without .oppost yields
		// null.
		return (op == null) ? null : parsePost(op, true, paint, board, tag, 0, context, null);
	}

	/**
	 * Builds the post's text from its markup: post links become PostRefSpans (external when they lead to another
	 * board or to the post itself, as the "full text" link of a cut message does), the numbers of the others go
	 * into set, and a FloatingText covers the whole text.
	 */
	static void makeText(PostStorage store) {
		// A null data_src is read as empty, which gives an empty text that carries only the
		// FloatingText span.
		Spanned html = Html.fromHtml(store.data_src == null ? "" : store.data_src);
		int end = html.length();
		// Html ends a block with line breaks that only take room under the post.
		while (end > 0 && Character.isWhitespace(html.charAt(end - 1)))
			--end;
		// The copy keeps the spans that fall inside the trimmed range.
		SpannableStringBuilder text = new SpannableStringBuilder(html, 0, end);
		// A new set on each run, so running makeText again over the same post, as a copy, cache
		// restore or deserialization does, never piles up numbers.
		store.set = new TreeSet<Integer>();
		for (URLSpan url : text.getSpans(0, text.length(), URLSpan.class)) {
			Matcher m = POST_LINK.matcher(url.getURL());
			if (!m.matches())
				continue;
			int num = Integer.parseInt(m.group(3));
			// On board b, post 15 linking "/b/res/12.html#14" is internal, and 14 joins the set;
			// "/d/res/3.html#4", or a link to #15 itself, is external and adds nothing.
			boolean external = !m.group(1).equals(store.board) || num == store.id;
			if (!external)
				store.set.add(num);
			int start = text.getSpanStart(url), stop = text.getSpanEnd(url);
			// The PostRefSpan takes over exactly the link's range; links that don't match
			// POST_LINK stay plain URLSpans.
			text.removeSpan(url);
			text.setSpan(new PostRefSpan(num, m.group(2), m.group(1), store.tag, external), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		text.setSpan(new FloatingText(), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		store.data = text;
	}

	public static String getMainPath(String api) {
		return "/";
	}

	public static String getBoardPath(String board, String page, String api) {
		// Page "0" is the board's index: board b gives "/b/" for page 0 and "/b/2.html" for page
		// 2.
		return "/" + board + "/" + (page.equals("0") ? "" : page + ".html");
	}

	public static String getThreadPath(String board, String thread, String api) {
		// For example "/b/res/12.html", the same form that POST_LINK reads back.
		return "/" + board + "/res/" + thread + ".html";
	}

	public static String getUpdatePath(String api) {
		return "/update.php";
	}

	/** A page is valid unless missing or an error page. */
	public static boolean isDocumentValid(Document doc) {
		return (doc != null) && doc.select(".error").isEmpty();
	}

	/** The cache lifetime in ms; the preference holds days. */
	public static long getCacheLiveTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default number of days comes from resources; an unparsable stored value is logged,
		// and the default stays.
		int days = context.getResources().getInteger(R.integer.pref_cachelive_default);
		try {
			days = Integer.parseInt(prefs.getString(context.getString(R.string.pref_cachelive_key), "" + days));
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "Bad cache lifetime " + e.getMessage());
		}
		return days * ExternalStorageCache.DAY;
	}

	/**
	 * The boards less those the ignore and hidden lists name while their preferences are on.
	 */
	public static Vector<String> filterBoards(Vector<String> boards, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Names from both lists gather in one set; a list whose switch is off adds nothing.
		Set<String> out = new HashSet<String>();
		if (prefs.getBoolean(context.getString(R.string.pref_boardignore_key), false))
			out.addAll(getBoardList(prefs, context.getString(R.string.pref_boardignore_value)));
		if (prefs.getBoolean(context.getString(R.string.pref_boardhidden_key), false))
			out.addAll(getBoardList(prefs, context.getString(R.string.pref_boardhidden_value)));
		// Works on a copy, so the caller's vector is left untouched, and removeAll drops every
		// occurrence of a listed board.
		Vector<String> ret = new Vector<String>(boards);
		ret.removeAll(out);
		return ret;
	}

	/** A board list stored as a string set (API 11 on) or as a comma string (before). */
	private static Set<String> getBoardList(SharedPreferences prefs, String key) {
		if (Build.VERSION.SDK_INT >= 11)
			return prefs.getStringSet(key, new HashSet<String>());
		// On older devices a missing key gives "", which yields a set that holds one empty name.
		return new HashSet<String>(Arrays.asList(prefs.getString(key, "").split("\\,")));
	}

	public static boolean isChristmasTime() {
		return isChristmasTime(Calendar.getInstance());
	}

	/** From the 20th of December to the 10th of January. */
	static boolean isChristmasTime(Calendar now) {
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Both bounds are inclusive: December 20 and January 10 count, January 11 does not.
		return (now.get(Calendar.MONTH) == Calendar.DECEMBER && day >= 20) || (now.get(Calendar.MONTH) == Calendar.JANUARY && day <= 10);
	}

	/**
	 * Keeps the page's board list in the activity and the board's title for the main menu, and returns the board
	 * links.
	 */
	public static TextView handleBoardsFromPage(Document doc, PonyachReaderActivity act, PonyachReaderFragment fragment, boolean in_page) {
		Vector<String> boards = new Vector<String>();
		for (Element a : doc.select(".boardlist a"))
			boards.add(a.text());
		// A page without a board list keeps the boards the activity already has instead of
		// clearing them.
		if (!boards.isEmpty())
			act.boards = filterBoards(boards, act);
		Element logo = doc.select(".logo").first();
		if (logo != null && fragment.getCurrentBoard() != null) {
			// The title goes into a private preferences file under the title key followed by the
			// board name, and is committed at once.
			SharedPreferences.Editor editor = act.getSharedPreferences(act.getString(R.string.saved_board_prefs_key), Context.MODE_PRIVATE).edit();
			editor.putString(act.getString(R.string.saved_board_title_key) + fragment.getCurrentBoard(), logo.text());
			editor.commit();
		}
		// The links come from the activity's list, which is either the filtered list just stored
		// or the earlier one.
		return makeBoardsFromVector(act.getBoardVector(), act, fragment, in_page);
	}

	public static TextView handlePagesFromPage(Document doc, PonyachReaderActivity act, PonyachReaderBoard board, boolean in_page) {
		// The number of page links is taken as the page count; the link bar is then built from
		// what the board reports back.
		board.setMaxPages(doc.select(".pages a").size());
		return makePagesFromNum(board.getMaxPages(), act, board, in_page);
	}

	public static void handleCaptchaServerId(Document doc, PonyachReaderActivity act) {
		Element key = doc.select("#recaptcha_key").first();
		// Without the key field, the id from an earlier page stays.
		if (key != null)
			act.recaptcha_server_id = key.attr("value");
	}

	public static TextView makeBoardsFromVector(Vector<String> boards, PonyachReaderActivity act, PonyachReaderFragment fragment, boolean in_page) {
		return makeBoardsFromVector(boards, act, fragment, fragment.getTag(), in_page);
	}

	/**
	 * Links "[ b / d ]"; each opens its board. Inside a board or thread page the link names the fragment it leaves,
	 * so the page keeps it on its back stack.
	 */
	public static TextView makeBoardsFromVector(Vector<String> boards, final PonyachReaderActivity act, Fragment fragment, final String tag, boolean in_page) {
		// Outside a page, from is null, and the opened board names no fragment to return to.
		final String from = in_page ? tag : null;
		SpannableStringBuilder text = new SpannableStringBuilder("[ ");
		for (int i = 0; i < boards.size(); ++i) {
			final String board = boards.get(i);
			appendLink(text, board, new ClickableSpan() {
				@Override
				public void onClick(View v) {
					act.getBoardOpenner().open(board, "0", from);
				}
			});
			// Separators go only between names: [b, d] gives "[ b / d ]", and an empty list gives
			// "[  ]".
			text.append((i + 1 < boards.size()) ? " / " : "");
		}
		return makeLinkView(text.append(" ]"), act);
	}

	/** Links "[0] [1] ..." to the board's pages. */
	public static TextView makePagesFromNum(int pages, final PonyachReaderActivity act, final PonyachReaderBoard board, boolean in_page) {
		final String from = in_page ? board.getTag() : null;
		SpannableStringBuilder text = new SpannableStringBuilder();
		// With pages 3 the text is "[0] [1] [2] ", and with pages 0 the view is empty. Each link
		// opens the board that is current when it is tapped.
		for (int i = 0; i < pages; ++i) {
			final String page = "" + i;
			text.append("[");
			appendLink(text, page, new ClickableSpan() {
				@Override
				public void onClick(View v) {
					act.getBoardOpenner().open(board.getCurrentBoard(), page, from);
				}
			});
			text.append("] ");
		}
		return makeLinkView(text, act);
	}

	private static void appendLink(SpannableStringBuilder text, String str, ClickableSpan span) {
		int start = text.length();
		text.append(str);
		// Exclusive bounds keep the span from growing over text appended after it.
		text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static TextView makeLinkView(CharSequence text, Context context) {
		TextView v = new TextView(context);
		// getDimension already returns pixels, so the size is set in px to avoid scaling it twice.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.info_link_text_size));
		v.setLinkTextColor(context.getResources().getColor(R.color.post_link_color));
		v.setText(text);
		// Without LinkMovementMethod the ClickableSpans would not receive taps.
		v.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}

	public static PostStorage copyPost(PostStorage post) {
		// Copies every stored field and then rebuilds data and set with makeText, so the copy gets
		// its own spans, and resetTag on the copy leaves the original's links alone.
		PostStorage copy = new PostStorage();
		copy.id = post.id;
		copy.is_op = post.is_op;
		copy.name = post.name;
		copy.trip = post.trip;
		copy.theme = post.theme;
		copy.label = post.label;
		copy.data_src = post.data_src;
		copy.board = post.board;
		copy.thread = post.thread;
		copy.tag = post.tag;
		copy.has_image = post.has_image;
		copy.img_href = post.img_href;
		copy.img_src = post.img_src;
		copy.img_name = post.img_name;
		copy.img_weight = post.img_weight;
		copy.img_height = post.img_height;
		copy.img_width = post.img_width;
		copy.selected = post.selected;
		makeText(copy);
		return copy;
	}

	/** Hands the post and its links to the fragment named by tag. */
	public static void resetTag(PostStorage post, String tag) {
		post.tag = tag;
		// PostRefSpans hold their own tag, so changing post.tag alone would leave the links aimed
		// at the old fragment; text without spans has nothing to change.
		if (post.data instanceof Spanned) {
			for (PostRefSpan span : ((Spanned) post.data).getSpans(0, post.data.length(), PostRefSpan.class))
				span.setTag(tag);
		}
	}

	public static ArrayList<PostStorage> makePostsFromCached(ArrayList<PostSaver> saved, String board, int thread, String tag, Context context) {
		// One PostStorage for each saved entry, in the same order; each is the saver's own object,
		// changed in place.
		ArrayList<PostStorage> ret = new ArrayList<PostStorage>(saved.size());
		for (PostSaver save : saved)
			ret.add(makePostFromCached(save, board, thread, tag, context));
		return ret;
	}

	public static PostStorage makePostFromCached(PostSaver save, String board, int thread, String tag, Context context) {
		// Reuses the saved object instead of copying it: board, thread, tag, label and markup are
		// overwritten, and then the text is rebuilt.
		PostStorage store = save.store;
		store.board = board;
		store.thread = thread;
		store.tag = tag;
		store.label = save.label;
		store.data_src = save.data_xml;
		makeText(store);
		return store;
	}

	/** A one-post list telling that no post was found. */
	public static Vector<PostStorage> makeAllertStorage(Vector<PostStorage> posts) {
		PostStorage store = new PostStorage();
		// Plain text with no spans, id 0 and no board, so fillPost shows it without links.
		store.data = store.data_src = "Пост не найден.";
		Vector<PostStorage> ret = new Vector<PostStorage>(1);
		ret.add(store);
		return ret;
	}

	public static LinearLayout makePost(PostStorage post, PonyachReaderActivity act, int priority) {
		// OPs and replies use different layouts; inflating with a null parent leaves the layout
		// parameters to whoever adds the view.
		LinearLayout l = (LinearLayout) act.getLayoutInflater().inflate(post.is_op ? R.layout.oppost_st : R.layout.post_st, null);
		fillPost((BoardPost) l.findViewById(R.id.postPost), post, act, priority);
		setLinkMethod((BoardPostText) l.findViewById(R.id.postText));
		return l;
	}

	public static void fillPost(BoardPost post, PostStorage store, PonyachReaderActivity act, int priority) {
		post.setNum(store.id);
		post.setPostsRefs(store.set);
		((TextView) post.findViewById(R.id.postTitle)).setText(store.label + " №" + store.id);
		((TextView) post.findViewById(R.id.postText)).setText(store.data);
		// The image is loaded only when the post has one and the application's image setting
		// allows it; otherwise the view is set to show none.
		if (store.has_image && PonyachReaderApplication.loadImages())
			post.setUseImage(store.img_href, store.img_src, store.img_name, store.img_weight, store.img_width, store.img_height, priority);
		else
			post.setNoImage();
		// An OP's light text stays on its dark background.
		if (store.selected && !store.is_op)
			post.setBackgroundResource(R.drawable.post_selbg);
	}

	public static void setLinkMethod(BoardPostText text) {
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static void openMain(Activity act) {
		Intent intent = new Intent(act, PonyachReaderMain.class);
		// CLEAR_TOP returns to a running main screen and finishes the activities above it, instead
		// of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(intent);
	}

	/** Opens a thread page from anywhere, leaving the fragment named by fragment_tag on the back stack. */
	public static void openThread(String fragment_tag, String board, int thread, Context context) {
		Intent intent = new Intent(context, PonyachReaderPage.class);
		intent.putExtra("ponyach_page_type", "thread");
		intent.putExtra("ponyach_board_name", board);
		intent.putExtra("ponyach_thread_name", thread);
		intent.putExtra("ponyach_fragment_tag", fragment_tag);
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
