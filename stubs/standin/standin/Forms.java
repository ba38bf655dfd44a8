/*
 * Part of the stand-in server written for this project's tests and start example (see StandIn): reads
 * query strings, url-encoded and multipart/form-data bodies, and writes HTTP dates.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forms
{
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	private Forms()
	{}

	/** A number, or -1 when it isn't one. */
	static int number(String text)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** "a=1&b=x%20y" as a map (also an application/x-www-form-urlencoded body); null gives an empty map. */
	static Map<String, String> query(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (text == null)
			return map;
		for (String pair : text.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * The parts of a multipart/form-data body: string parts (UTF-8) as name -> value; a file part
	 * as name -> file name, its bytes going to files. A file part with no name and no bytes is left out.
	 */
	static Map<String, String> multipart(String type, byte[] body, Map<String, byte[]> files)
	{
		Map<String, String> fields = new HashMap<String, String>();
		Matcher b = BOUNDARY.matcher(type == null ? "" : type);
		if (!b.find())
			return fields;
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0)
		{
			int start = at + delimiter.length;
			int next = indexOf(data, delimiter, start);
			int head_end = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head_end < 0 || head_end > next)
				break;
			String head = new String(data, start, head_end - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(data, head_end + 4, next);
			Matcher name = NAME.matcher(head);
			Matcher file_name = FILENAME.matcher(head);
			if (name.find())
			{
				if (!file_name.find())
					fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				else if (value.length > 0 || !file_name.group(1).isEmpty())
				{
					fields.put(name.group(1), file_name.group(1));
					files.put(name.group(1), value);
				}
			}
			at = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for (int i = from; i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** RFC 1123 date, GMT, as Last-Modified wants it. */
	static String httpDate(long time)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}
}
