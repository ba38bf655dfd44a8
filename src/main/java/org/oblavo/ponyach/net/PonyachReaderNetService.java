/*
 * Runs a bound Android service with one worker thread that drains a priority queue of GET, POST
 * and file-download requests, and also offers synchronous helpers that build URLs, fetch streams
 * and parse them into Jsoup documents. The async methods build request objects whose constructors
 * enqueue themselves and notify the queue's monitor. run() polls the queue and publishes each
 * request in current_request under lock, so the cancel methods can reach the request in flight.
 * onBind opens the external storage cache, onUnbind cancels work and saves it, and onDestroy
 * closes it and stops the worker. While idle, the worker saves the cache periodically and
 * refreshes HOST from preferences.
 */
package org.oblavo.ponyach.net;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;

public class PonyachReaderNetService extends Service implements Runnable
{
	public static final String LOG_TAG = "PonyachReaderNetService";
	public static final String PROTOCOL_SHEME = "http";
	public static final int PORT = 80;
	/**
	 * Milliseconds between periodic cache saves by the idle worker loop: 3600000 ms is one hour.
	 */
	public static final long CACHE_SAVE_TIME = 3600000;
	
	/**
	 * Mutable: run() overwrites it with the host of the server-path preference, and isValidPonyURL
	 * and makePonyURL read it on every call.
	 */
	public static String HOST = "ponyach.ru";
	/**
	 * Ends with '/', so onCreate can append the app's versionName; if the package lookup fails,
	 * USER_AGENT stays equal to this base.
	 */
	private static final String USER_AGENT_BASE = "Mozilla/5.0 (Linux; U; Android "
			+ Build.VERSION.RELEASE
			+ "; ru-ru) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17 PonyachReader/";
	private static String USER_AGENT = USER_AGENT_BASE;

	/**
	 * Pattern for HTTP Last-Modified values, parsed with an English locale by the format field.
	 */
	public static String LAST_MODIFIED_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Bit flags tested with '&': USE enables cache lookup and storage, and NO_HEAD skips the HEAD
	 * revalidation. EXTREME is 1 | 2 = 3, so it sets both.
	 */
	public static int CACHE_TYPE_NONE = 0;
	public static int CACHE_TYPE_USE = 1;
	public static int CACHE_PARAM_NO_HEAD = 2;
	public static int CACHE_TYPE_EXTREME = CACHE_TYPE_USE | CACHE_PARAM_NO_HEAD;
	
	/**
	 * How long, in ms, the idle worker waits on the queue monitor before re-checking; request
	 * constructors call notify to wake it sooner. CONNECTION_TIMEOUT is applied only through
	 * makeParams, which only the POST path uses.
	 */
	private static int REQUEST_TIMEOUT = 2000;
	private static int CONNECTION_TIMEOUT = 3000;
	
	protected static String proxy = null;
	protected static String proxy_protocol = "http";
	protected static int proxy_port = 8080;
	/**
	 * Path prefixes joined to relative site paths; setGetPath and setPostPath keep each of them
	 * starting and ending with '/'.
	 */
	private static String get_path = "/";
	private static String post_path = "/";
	
	/**
	 * Shared parser for Last-Modified headers in tryFromCache and getFileWorld.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			LAST_MODIFIED_DATE_FORMAT, Locale.ENGLISH);
	/**
	 * Loop condition of run(); onDestroy and finalize set it to false.
	 */
	private boolean run = true;
	
	private Thread thread;
	/**
	 * Ordered by NetServiceRequest's natural ordering, since no comparator is given; 32 is only
	 * the initial capacity, and the queue grows as needed.
	 */
	private PriorityBlockingQueue<PonyachReaderUtils.NetServiceRequest> requests_que;
	/**
	 * The request the worker is executing, or null. It is written by run() and by each perform()
	 * under lock, and the cancel methods read it under the same lock.
	 */
	private PonyachReaderUtils.NetServiceRequest current_request;
	
	private ExternalStorageCache cache;
	private final IBinder binder = new ServiceBinder();
	
	private ReentrantLock lock;
	/**
	 * Time of the last cache save; run() compares it with CACHE_SAVE_TIME.
	 */
	public static long last_cache_save;
	
	/**
	 * Hands bound clients the service instance itself, so they call its public methods directly.
	 */
	public class ServiceBinder extends Binder
	{
		public PonyachReaderNetService getService() 
		{
            return PonyachReaderNetService.this;
        }
	}
	
	/**
	 * The cache stays null until onBind; until then, all cache checks fall through to the network.
	 */
	public PonyachReaderNetService()
	{
		requests_que = new PriorityBlockingQueue<PonyachReaderUtils.NetServiceRequest>(32);
		current_request = null;
		cache = null;
		lock = new ReentrantLock();
	}
	
	/**
	 * Opens the cache only once per instance. If opening fails, the failure is logged and the
	 * binder is still returned, so requests go straight to the network. Resetting last_cache_save
	 * delays the first periodic save to one hour after binding.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		try
		{
			if (cache == null)
				cache = ExternalStorageCache.getCache(this);
			
			last_cache_save = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			Log.w(LOG_TAG, "Cannot init cache\n" + e.getMessage());
		}
		return binder;
	}
	
	/**
	 * Drops every queued request and cancels the one in flight under lock, then saves the cache.
	 * Returning false means Android will not call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent arg0)
	{
		requests_que.clear();
		lock.lock();
		if (current_request != null)
			current_request.cancel();
		lock.unlock();
		
		if (cache != null)
		{
			cache.save();
			last_cache_save = System.currentTimeMillis();
		}
		
		return (false);
	}
	
	/**
	 * Starts the worker before USER_AGENT gets its version suffix. Because USER_AGENT is static,
	 * every request built after this point carries the suffix.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		thread = new Thread(this, "Thread for handling requests to PonyachReaderNetService.");
		thread.start();
		
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			
			USER_AGENT = USER_AGENT_BASE + info.versionName;
		} catch (PackageManager.NameNotFoundException ex) {}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the system kills a started instance, it is not recreated.
		return (START_NOT_STICKY);
	}
	
	/**
	 * Outer loop: drain the queue, then idle. Exceptions thrown by perform are logged and the loop
	 * continues with the next pass.
	 */
	@Override
	public void run()
	{
		SharedPreferences prefs;
		
		while (run)
		{
			try
			{
				while (!requests_que.isEmpty())
				{
					// Polling under lock ensures a cancel call sees either the previous request or
					// the new one in current_request, never a half-updated state.
					lock.lock();
					current_request = requests_que.poll();
					lock.unlock();
					
					current_request.perform();
				}
				
				// Cleared after the queue drains, so cancel methods do not target a finished
				// request.
				lock.lock();
				current_request = null;
				lock.unlock();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error in requests performing: "
						+ e.getMessage());
			}
			finally
			{
				try
				{
					// Releases the lock if an exception escaped between a lock and unlock pair. An
					// unlock attempt that throws here is ignored.
					if (lock.isLocked())
						lock.unlock();
				}
				catch(Exception e)
				{
					
				}
			}
			
			// Idle work, done only while nothing is queued: a periodic cache save, a wait of at
			// most REQUEST_TIMEOUT, then a HOST refresh. An interrupt from onDestroy ends the wait
			// early.
			if (requests_que.isEmpty())
			{
				// A local copy, as onDestroy may clear the field meanwhile.
				ExternalStorageCache l_cache = cache;
				if (l_cache != null)
					if (last_cache_save + CACHE_SAVE_TIME < System.currentTimeMillis())
					{
						l_cache.save();
						last_cache_save = System.currentTimeMillis();
					}
				
				try
				{
					synchronized(requests_que) 
					{
						requests_que.wait(REQUEST_TIMEOUT);
					}
				}
				catch (InterruptedException ex) {}
				
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String api_mode = prefs.getString(this.getString(R.string.pref_serverpath_key), 
						this.getString(R.string.pref_serverpath_default));
				String host_tmp = null;
					try
					{
						host_tmp = new URI(api_mode).getHost();
					}
					catch(Exception e)
					{
						host_tmp = null;
					}
				
				if (host_tmp != null)
					HOST = host_tmp;
			}
		}
	}
	
	/**
	 * Case-insensitive match on the trimmed text: it must start with "<?xml", contain only ASCII
	 * up to "encoding=", and may have anything after. For example, "<?xml version=\"1.0\"
	 * encoding=\"UTF-8\"?>" matches, while "<html>" does not.
	 */
	public static boolean isXmlHeader(String text)
	{
		return (text.trim().matches("(?i:\\Q<?xml\\E\\p{ASCII}*\\Qencoding=\\E)[\\s\\S]*"));
	}
	
	public static boolean isValidWorldURL(String text)
	{
		return (text.trim().matches("(?i:\\Qhttp\\E\\w?\\Q://\\E)\\S*"));
	}
	
	public static boolean isValidPonyURL(String text)
	{
		return (text.trim().matches("(?i:\\Qhttp://\\E(\\w+\\.)?\\Q" + HOST + "\\E)([:/?#]\\S*)?"));
	}
	
	public static String makePonyURL(String path) throws Exception
	{
		String ret = path.trim();
		
		if (!isValidPonyURL(ret))
		{
			if (isValidWorldURL(ret))
				throw (new Exception("Trying to create link to ponyach from link to other websource."));
			ret = new StringBuilder(PROTOCOL_SHEME + "://" + HOST).append((ret.charAt(0) == '/') ? ret : ("/" + ret)).toString();
		}
		
		return (ret);
	}

	/**
	 * Builds the base URL as the one-argument overload does. It then appends key=value pairs in
	 * the map's iteration order, joined by '&' and not URL-encoded; a null or empty map adds no
	 * '?'.
	 */
	public static String makePonyURL(String path, Map<String, String> param) throws Exception
	{
		String ret = path.trim();
		
		if (!isValidPonyURL(ret))
		{
			if (isValidWorldURL(ret))
				throw (new Exception("Trying to create link to ponyach from link to other websource."));
			ret = new StringBuilder(PROTOCOL_SHEME + "://" + HOST).append((ret.charAt(0) == '/') ? ret : ("/" + ret)).toString();
		}
		
		if (param == null || param.size() == 0)
			return (ret);
		
		ret = new StringBuilder(ret).append("?").toString();
		Set<String> set = param.keySet();
		
		for(String key : set)
			ret = new StringBuilder(ret).append(key).append("=").append(param.get(key)).append("&").toString();
		
		// Drops the trailing '&' left by the loop, so {"a":"1"} yields "?a=1".
		ret = ret.substring(0, ret.length() - 1);
		return (ret);
	}

	public static String makeWorldURL(String path, Map<String, String> param) throws Exception
	{
		String ret = path.trim();
		
		if (!isValidWorldURL(ret))
			throw (new Exception("Invalid world url."));
		
		if (param == null || param.size() == 0)
			return (ret);

		ret = new StringBuilder(ret).append("?").toString();
		Set<String> set = param.keySet();
		
		for(String key : set)
			ret = new StringBuilder(ret).append(key).append("=").append(param.get(key)).append("&").toString();
		
		ret = ret.substring(0, ret.length() - 1);
		return (ret);
	}
	
	/**
	 * A non-positive port or a null protocol keeps the previous value, whereas proxy_name always
	 * replaces proxy, null included.
	 */
	protected void setProxy(String proxy_name, int port, String protocol)
	{
		proxy_port = (port <= 0) ? proxy_port : port;
		proxy_protocol = (protocol == null) ? proxy_protocol : protocol;
		proxy = proxy_name;
	}
	
	/**
	 * Each map entry becomes a client parameter, not a query-string pair, next to the connection
	 * timeout.
	 */
	public HttpParams makeParams(Map<String, String> param)
	{
		HttpParams par = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(par, CONNECTION_TIMEOUT);
		
		if (param != null)
		{
			Set<String> st = param.keySet();
			for (String key : st)
				par.setParameter(key, param.get(key));
		}
		
		return (par);
	}

	/**
	 * Maps true to CACHE_TYPE_USE, so cached pages are revalidated with HEAD.
	 * getFileWorld(boolean), by contrast, maps true to CACHE_TYPE_EXTREME.
	 */
	public Document httpGetWorld(String url, Map<String, String> param, boolean use_cache)
	{
		InputStream is = getFileWorld(url, param, use_cache ? CACHE_TYPE_USE : CACHE_TYPE_NONE);
		
		return ((is == null) ? null : parseDocFromStream(is, url));
	}
	
	/**
	 * Reads up to 256 bytes; the mark limit of 512 keeps reset() valid afterwards. A single read
	 * can return fewer bytes, and the rest of head_bytes stays zero. Content with an XML
	 * declaration goes to Jsoup's XML parser with the declared charset. All other content uses the
	 * HTML parser with a null charset, which lets Jsoup detect it. The stream is closed on every
	 * path that returns, and a read, reset or parse failure gives null.
	 */
	protected Document parseDocFromStream(InputStream is, String url)
	{
		// Peek at the start of the stream to detect an XML declaration with an encoding
		InputStream bstream = new BufferedInputStream(is, 512);
		bstream.mark(512);
		
		byte[] head_bytes = new byte[256];
		try
		{
			bstream.read(head_bytes, 0, 256);
		}
		catch(IOException ex)
		{
			try
			{
				bstream.close();
			}
			catch(IOException ex1) {}
			return (null);
		}
		
		String first_line;
		try
		{
			first_line = new String(head_bytes, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			Log.w(LOG_TAG, "Unsupported encoding Exception: " + ex.getMessage());
			first_line = null;
		}
		
		Document doc;
		try
		{
			// Rewinds to the mark, so the parser receives the whole stream, including the bytes
			// just inspected.
			bstream.reset();
		}
		catch(IOException ex)
		{
			try
			{
				bstream.close();
			}
			catch(IOException ex1) {}
			return (null);
		}
		if (first_line != null && isXmlHeader(first_line))
		{
			// Cutting from "encoding" makes the first quote after it start the value. If no quote
			// follows, the [1] index throws ArrayIndexOutOfBoundsException, which propagates to
			// the caller.
			int index = first_line.indexOf("encoding");
			first_line = first_line.substring(index);
			// Takes the text between the first pair of quotes, double or single, after "encoding",
			// e.g. encoding="UTF-8" splits into ["encoding=", "UTF-8", ...].
			String encoding = first_line.split("[\"']")[1];

			try
			{
				doc = Jsoup.parse(bstream, encoding, url, Parser.xmlParser());
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Jsoup parsing error: " + e.getMessage());
				doc = null;
			}
			finally
			{
				try
				{
					bstream.close();
				}
				catch(IOException ex) {}
			}
		}
		else
		{
			try
			{
				doc = Jsoup.parse(bstream, null, url);
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Jsoup parsing error: " + e.getMessage());
				doc = null;
			}
			finally
			{
				try
				{
					bstream.close();
				}
				catch(IOException ex) {}
			}
		}
		
		return (doc);
	}

	public Document httpGetPony(String path, Map<String, String> param, boolean cache)
	{
		String url;
		Document doc = null;
		
		try
		{
			url = makePonyURL(get_path + checkNoFirstSlash(path));
			doc = httpGetWorld(url, param, cache);
		}
		catch (Exception e)
		{
			doc = null;
		}
		
		return (doc);
	}
	
	/**
	 * Sends a multipart POST to post_path plus the path. Each entity becomes a string part in the
	 * platform default charset, and an entity whose encoding fails is skipped. A non-null img
	 * becomes a file part named file_name. The response is parsed as HTML with a detected charset.
	 * Any URL, network or parse failure returns null.
	 */
	public Document httpPostPony(String path, Map<String, String> param, Map<String, String> entities, String file_name, File img)
	{
		String url;
		Document doc;
		
		try
		{
			url = makePonyURL(post_path + checkNoFirstSlash(path));
		}
		catch (Exception e)
		{
			return (null);
		}
		HttpPost post = new HttpPost(url);
		post.setHeader("User-Agent", USER_AGENT);
		post.setParams(makeParams(param));
		
		MultipartEntity ent = new MultipartEntity();
		Charset code_page = Charset.defaultCharset();
		
		if (entities != null)
		{
			Set<String> set = entities.keySet();
			for (String key : set)
			{
				try
				{
					StringBody body = new StringBody(entities.get(key), code_page);
					ent.addPart(key, body);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.w(LOG_TAG, e.getMessage());
				}
			}
		}
		
		if (img != null)
			ent.addPart(file_name, new FileBody(img));
		
		post.setEntity(ent);
		HttpResponse ans;
		
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			ans = client.execute(post);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Fail to POST on path = " + path + "\n" + e.getMessage());
			return (null);
		}
		
		try
		{
			InputStream is = ans.getEntity().getContent();

			doc = Jsoup.parse(is, null, url);
			is.close();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Jsoup error in post on path  " + path + ": " + e.getMessage());
			// Closes the answer's stream, which releases its connection.
			EntityUtils.consumeQuietly(ans.getEntity());
			doc = null;
		}
		
		return (doc);
	}
	
	/**
	 * Builds the URL with makePonyURL directly, without the get_path prefix. Caching uses
	 * CACHE_TYPE_EXTREME, so a cached copy is served without a HEAD check.
	 */
	public InputStream getFilePony(String path, Map<String, String> param, boolean use_cache)
	{
		InputStream stream = null;
		try
		{
			stream = getFileWorld(makePonyURL(path), param, use_cache ? CACHE_TYPE_EXTREME : CACHE_TYPE_NONE);
		}
		catch(Exception ex)
		{
			stream = null;
		}
		
		return (stream);
	}
	
	public InputStream getFileWorld(String path, Map<String, String> param, boolean use_cache)
	{
		return (getFileWorld(path, param, use_cache ? CACHE_TYPE_EXTREME : CACHE_TYPE_NONE));
	}
	
	/**
	 * Serves a cached stream only when a HEAD request succeeds, returns a Last-Modified header
	 * that format can parse, and checkLastModified returns false. Every other outcome closes the
	 * cached stream and returns null, so the caller falls back to a GET.
	 */
	public InputStream tryFromCache(String path, Map<String, String> param)
	{
		InputStream cis;
		if (cache == null)
		{
			Log.w(LOG_TAG, "Cache is null, cannot perform any checks on " + path);
			cis = null;
		}
		else if ((cis = cache.getFile(path)) == null)
			cis = null;
		else
		{
			HttpHead head;
			try
			{
				head = new HttpHead(makeWorldURL(path, param));
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "makePonyURL failed with string = " + path + "\n" + e.getMessage());
				try
				{
					cis.close();
				}
				catch(IOException ex) { }
				return (null);
			}
			
			head.setHeader("User-Agent", USER_AGENT);
			
			HttpResponse response;
			try
			{
				DefaultHttpClient client = new DefaultHttpClient();
				response = client.execute(head);
			}
			catch (Exception e)
			{
				try
				{
					cis.close();
				}
				catch(IOException ex) { }
				return (null);
			}
			
			Header header = response.getFirstHeader("Last-Modified");
			if (header == null)
			{
				try
				{
					cis.close();
				}
				catch(IOException ex) { }
				cis = null;
			}
			else
			{
				Date new_date;
				try
				{
					new_date = format.parse(header.getValue());
				}
				catch (ParseException e)
				{
					try
					{
						cis.close();
					}
					catch(IOException ex) { }
					return (null);
				}
				
				if (cache.checkLastModified(path, new_date))
				{
					try
					{
						cis.close();
					}
					catch(IOException ex) { }
					cis = null;
				}
			}
		}
		
		return (cis);
	}
	
	/**
	 * The cache is keyed by path alone, while the request URL also carries the params. With the
	 * USE bit set and a cache present, a hit is returned immediately: a raw lookup when NO_HEAD is
	 * set, revalidation through tryFromCache otherwise. Otherwise a GET is sent, and with USE set
	 * the body is handed to cache.addFile and the stream it returns is used. Any failure yields
	 * null.
	 */
	public InputStream getFileWorld(String path, Map<String, String> param, int cache_type)
	{
		InputStream is;
		
		if (!isValidWorldURL(path))
		{
			Log.e(LOG_TAG, "Invalid url : " + path);
			is = null;
		}
		else
		{
			if ((CACHE_TYPE_USE & cache_type) != 0)
			{
				if (cache != null)
				{
					if ((CACHE_PARAM_NO_HEAD & cache_type) != 0)
						is = cache.getFile(path);
					else
						is = tryFromCache(path, param);
					if (is != null)
						return (is);
					}
				}
				
				HttpGet get;
				try
			{
				get = new HttpGet(makeWorldURL(path, param));
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "makePonyURL failed with string = " + path + "\n" + e.getMessage());
				return (null);
			}
			
			get.setHeader("User-Agent", USER_AGENT);
			is = null;
			
			HttpResponse res;
			try
			{
				DefaultHttpClient client = new DefaultHttpClient();
				res = client.execute(get);
			}
			catch (Exception e)
			{
				return (is);
			}
			
			try
			{
				is = res.getEntity().getContent();

				if ((CACHE_TYPE_USE & cache_type) != 0 && cache != null)
				{
					Header header = res.getFirstHeader("Last-Modified");
					Date last_mod;
					// A missing or unparsable Last-Modified header stores the current time
					// instead.
					if (header == null)
						last_mod = new Date();
					else
						try
					{
						last_mod = format.parse(header.getValue());
					}
					catch (ParseException e)
					{
						last_mod = new Date();
					}
					
					is = cache.addFile(path, is, last_mod);
					// When addFile returns no stream, the entity content is requested again from
					// the same response.
					if (is == null)
					{
						is = res.getEntity().getContent();
					}
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Cannot get InputStream from Entity: " + e.getMessage());
				is = null;
			}
		}
		
		return (is);
	}
	
	/**
	 * On a URL-building failure, the listener is told synchronously on the caller's thread and 0
	 * is returned. Otherwise, the id from asyncHttpGetWorld is returned.
	 */
	public int asyncHttpGetPony(PonyachReaderUtils.DocumentArrivedListener listener, String url, Map<String, String> param, int priority, boolean use_cache)
	{
		try
		{
			return (asyncHttpGetWorld(listener, url, makePonyURL(get_path + checkNoFirstSlash(url)), param, priority, use_cache));
		}
		catch (Exception e)
		{
			listener.FailToGetDocument(url);
			return (0);
		}
	}
	
	/**
	 * Constructing HttpGetRequest enqueues it. The returned unique_id can be passed to
	 * cancelRequestById, and original_url is what the listener receives back.
	 */
	public int asyncHttpGetWorld(PonyachReaderUtils.DocumentArrivedListener listener, String original_url, String url, Map<String, String> param, int priority, boolean use_cache)
	{
		if (!isValidWorldURL(url))
		{
			Log.e(LOG_TAG, "Invalid url : " + url);
			listener.FailToGetDocument(original_url);
			return (0);
		}
		
		HttpGetRequest req = new HttpGetRequest(listener, original_url, url, param, priority, use_cache);
		return (req.unique_id);
	}
	
	/**
	 * The path serves as both original and request path, and it is resolved with post_path only
	 * when perform runs. So URL failures reach the listener from the worker thread, not here.
	 */
	public int asyncHttpPostPony(PonyachReaderUtils.DocumentArrivedListener listener,
			String path, Map<String, String> param, Map<String, String> entities,
			String file_name, File img, int priority)
	{
		HttpPostRequest req = new HttpPostRequest(listener, path, path, param, entities, file_name, img, priority);
		return (req.unique_id);
	}
	
	/**
	 * Like getFilePony, this builds the URL without get_path. A failure is reported synchronously
	 * through FailToGetFile, and the method then returns 0.
	 */
	public int asyncGetFilePony(PonyachReaderUtils.FileArrivedListener listener, String path, Map<String, String> param, int priority, boolean cache)
	{
		try
		{
			return (asyncGetFileWorld(listener, path, makePonyURL(path), param, priority, cache));
		}
		catch (Exception e)
		{
			listener.FailToGetFile(path);
			return (0);
		}
	}
	
	public int asyncGetFileWorld(PonyachReaderUtils.FileArrivedListener listener, String original_path, String path, Map<String, String> param, int priority, boolean cache)
	{
		if (!isValidWorldURL(path))
		{
			Log.e(LOG_TAG, "Invalid url : " + path);
			listener.FailToGetFile(original_path);
			return (0);
		}
		
		GetFileRequest req = new GetFileRequest(listener, original_path, path, param, priority, cache);
		return (req.unique_id);
	}
	
	/**
	 * Compares listeners by identity. Only the first queued file request for this listener is
	 * removed, and the in-flight request is cancelled only if it is a file request with the same
	 * listener.
	 */
	public void cancelFileRequest(PonyachReaderUtils.FileArrivedListener listener)
	{
		deleteFileRequest(listener);
		
		lock.lock();
		
		if (current_request != null)
			if (current_request instanceof GetFileRequest)
				if (((GetFileRequest) current_request).listener == listener)
					current_request.cancel();
		
		lock.unlock();
	}
	
	/**
	 * Synchronizes on the same monitor the constructors notify on, while searching for the first
	 * GetFileRequest whose listener is identical.
	 */
	private void deleteFileRequest(PonyachReaderUtils.FileArrivedListener listener)
	{
		if (!requests_que.isEmpty())
			synchronized(requests_que)
		{
				GetFileRequest req = null;
				for(PonyachReaderUtils.NetServiceRequest it : requests_que)
				{
					if (it instanceof GetFileRequest)
						if (((GetFileRequest) it).listener == listener)
						{
							req = (GetFileRequest)it;
							break;
						}
				}
				if (req != null)
					requests_que.remove(req);
			}
	}
	
	/**
	 * Same steps as cancelFileRequest, applied to HttpGetRequest: the first queued match is
	 * removed, and a matching request in flight is cancelled.
	 */
	public void cancelGetRequest(PonyachReaderUtils.DocumentArrivedListener listener)
	{
		deleteGetRequest(listener);
		
		lock.lock();
		
		if (current_request != null)
			if (current_request instanceof HttpGetRequest)
				if (((HttpGetRequest) current_request).listener == listener)
					current_request.cancel();
		
		lock.unlock();
	}
	
	private void deleteGetRequest(PonyachReaderUtils.DocumentArrivedListener listener)
	{
		if (!requests_que.isEmpty())
			synchronized(requests_que)
		{
				HttpGetRequest req = null;
				for(PonyachReaderUtils.NetServiceRequest it : requests_que)
				{
					if (it instanceof HttpGetRequest)
						if (((HttpGetRequest) it).listener == listener)
						{
							req = (HttpGetRequest)it;
							break;
						}
				}
				if (req != null)
					requests_que.remove(req);
			}
	}
	
	/**
	 * Unlike the listener-based cancels, this removes every queued request whose priority equals
	 * prior, then cancels the in-flight one if it matches.
	 */
	public void cancelRequestByPriority(int prior)
	{
		if (!requests_que.isEmpty())
			synchronized(requests_que)
		{
				Vector<PonyachReaderUtils.NetServiceRequest> req = new Vector<PonyachReaderUtils.NetServiceRequest>(16);
				for(PonyachReaderUtils.NetServiceRequest it : requests_que)
				{
					if (it.priority == prior)
						req.add(it);
				}
				if (!req.isEmpty())
					requests_que.removeAll(req);
			}

		lock.lock();
		
		if (current_request != null)
			if (current_request.priority == prior)
				current_request.cancel();
		
		lock.unlock();
	}
	
	/**
	 * The scan has no break, so the last queued match is the one removed; at most one request
	 * leaves the queue.
	 */
	public void cancelRequestById(int id)
	{
		if (!requests_que.isEmpty())
			synchronized(requests_que)
		{
				PonyachReaderUtils.NetServiceRequest req = null;
				for(PonyachReaderUtils.NetServiceRequest it : requests_que)
				{
					if (it.unique_id == id)
						req = it;
				}
				if (req != null)
					requests_que.remove(req);
			}

		lock.lock();
		
		if (current_request != null)
			if (current_request.unique_id == id)
				current_request.cancel();
		
		lock.unlock();
	}
	
	/**
	 * File download job with CLASS_PRIORITY 1. Its constructor enqueues it and notifies the queue
	 * monitor, so creating an instance is what submits it and wakes an idle worker.
	 */
	private class GetFileRequest extends PonyachReaderUtils.NetServiceRequest
	{
		public PonyachReaderUtils.FileArrivedListener listener;
		
		GetFileRequest(PonyachReaderUtils.FileArrivedListener listener, String original_path, String path, Map<String, String> params, int priority, boolean caching)
		{
			this.CLASS_PRIORITY = 1;
			this.priority = priority;
			this.listener = listener;
			this.original_path = original_path;
			this.path = path;
			this.params = params;
			this.caching = caching;
			requests_que.add(this);
			
			synchronized(requests_que)
			{
				requests_que.notify();
			}
		}
		
		/**
		 * Checks for cancellation and sets performing under the object's monitor, so cancel knows
		 * whether to interrupt the worker. Because caching goes through getFileWorld(boolean),
		 * true means CACHE_TYPE_EXTREME. current_request is cleared before any callback, so cancel
		 * calls made afterwards, including ones from the listener, do not target this request. A
		 * request cancelled during the fetch closes the stream and skips the callbacks. When
		 * FileArrived returns true, the stream is closed here; otherwise it stays open.
		 */
		@Override
		public void perform()
		{
			synchronized(this)
			{
				if (was_canceled)
					return;
				
				performing = true;
			}
			
			InputStream is = getFileWorld(path, params, caching);
			lock.lock();
			current_request = null;
			lock.unlock();
			
			if (was_canceled)
			{
				if (is != null)
					try
				{
					is.close();
				}
				catch (IOException e) {}
				return;
			}
			
			if (is == null)
			{
				listener.FailToGetFile(original_path);
				Log.w(LOG_TAG, "Fail to get file " + path + ".");
			}
			else
				if (listener.FileArrived(is, original_path))
					try
				{
					is.close();
				}
				catch (IOException e) {}
		}
		
		/**
		 * Only a request already performing interrupts the worker thread; a request still queued
		 * is just flagged and returns early from perform.
		 */
		@Override
		public synchronized void cancel()
		{
			was_canceled = true;
			
			if (performing)
				thread.interrupt();
		}
	}
	
	/**
	 * POST job with CLASS_PRIORITY 2 and caching always false. perform has no cancellation check
	 * before sending, so a POST that has started is sent in full; cancel only suppresses the
	 * callback and drops the listener.
	 */
	private class HttpPostRequest extends PonyachReaderUtils.NetServiceRequest
	{
		public PonyachReaderUtils.DocumentArrivedListener listener;
		public Map<String, String> entity;
		public String file_name;
		public File file;
		
		HttpPostRequest(PonyachReaderUtils.DocumentArrivedListener listener, String original_path, String path, Map<String, String> params,
						Map<String, String> entity, String file_name, File file, int priority)
		{
			this.CLASS_PRIORITY = 2;
			this.priority = priority;
			this.listener = listener;
			this.original_path = original_path;
			this.path = path;
			this.params = params;
			this.entity = entity;
			this.file_name = file_name;
			this.file = file;
			this.caching = false;
			requests_que.add(this);
						
			synchronized(requests_que)
			{
				requests_que.notify();
			}
		}
		
		@Override
		public void perform()
		{
			Document doc = httpPostPony(path, params, entity, file_name, file);
			lock.lock();
			current_request = null;
			lock.unlock();
			
			synchronized(this)
			{
				if (was_canceled)
					return;
			}
			
			if (doc == null)
			{
				listener.FailToGetDocument(original_path);
				Log.w(LOG_TAG, "POST on " + path + " failed.");
			}
			else
				listener.DocumentArrived(doc, original_path);
		}
		
		@Override
		public synchronized void cancel()
		{
			was_canceled = true;
			
			listener = null;
		}
	}
	
	/**
	 * GET job with CLASS_PRIORITY 3. Because httpGetWorld maps caching true to CACHE_TYPE_USE,
	 * cached pages are revalidated with HEAD. Cancellation and current_request handling follow the
	 * same steps as GetFileRequest.
	 */
	private class HttpGetRequest extends PonyachReaderUtils.NetServiceRequest
	{
		public PonyachReaderUtils.DocumentArrivedListener listener;
		
		HttpGetRequest(PonyachReaderUtils.DocumentArrivedListener listener, String original_path,
						String path, Map<String, String> params, int priority, boolean caching)
		{
			this.CLASS_PRIORITY = 3;
			this.priority = priority;
			this.listener = listener;
			this.original_path = original_path;
			this.path = path;
			this.params = params;
			this.caching = caching;
			requests_que.add(this);
				
			synchronized(requests_que)
			{
				requests_que.notify();
			}
		}
		
		@Override
		public void perform()
		{
			synchronized(this)
			{
				if (was_canceled)
					return;
				
				performing = true;
			}
			
			Document l_doc = httpGetWorld(path, params, caching);
			lock.lock();
			current_request = null;
			lock.unlock();
			
			if (was_canceled)
				return;
			if (l_doc == null)
			{
				listener.FailToGetDocument(original_path);
				Log.w(LOG_TAG, "Fail to get document " + path + ".");
			}
			else
				listener.DocumentArrived(l_doc, original_path);
		}
		
		@Override
		public synchronized void cancel()
		{
			was_canceled = true;
			
			if (performing)
				thread.interrupt();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Setting cache to null makes the idle loop's local copy and later fetches skip the cache.
		if (cache != null)
		{
			cache.close();
			cache = null;
			last_cache_save = System.currentTimeMillis();
		}
		// The worker thread ends; it holds the service, so finalize would never stop it.
		run = false;
		thread.interrupt();
		
		super.onDestroy();
	}
	
	/**
	 * Stops the worker and waits for it to end with join; an interrupt during the join ends the
	 * wait.
	 */
	@Override
	public void finalize()
	{
		try
		{
			super.finalize();
		}
		catch(Throwable tr_e)
		{
			
		}
		
		run = false;
		
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch (InterruptedException e)
		{
			
		}
	}
	
	public static String getGetPath()
	{
		return (get_path);
	}

	public static String getPostPath()
	{
		return (post_path);
	}

	/**
	 * A null path is ignored. Otherwise the value is normalised to start and end with '/', so
	 * "api" becomes "/api/". An empty string throws StringIndexOutOfBoundsException.
	 */
	public static void setGetPath(String path)
	{
		if (path != null)
		{
			if (path.charAt(0) != '/')
				path = "/" + path;
			get_path = path.charAt(path.length() - 1) == '/' ? path : path + "/";
		}
	}

	public static void setPostPath(String path)
	{
		if (path != null)
		{
			if (path.charAt(0) != '/')
				path = "/" + path;
			post_path = path.charAt(path.length() - 1) == '/' ? path : path + "/";
		}
	}
	
	/**
	 * Strips exactly one leading slash, so "//x" becomes "/x", and returns null or empty input
	 * unchanged. Joined with a prefix ending in '/', such as get_path, this avoids a double slash.
	 */
	public static String checkNoFirstSlash(String path)
	{
		if (path != null && path.length() != 0)
			if (path.charAt(0) == '/')
				return (path.substring(1));
		
		return (path);
	}
}
