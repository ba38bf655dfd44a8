/*
 * Info page that fetches the site's help page and shows its body as HTML text, optionally below
 * board links, after rewriting spoiler boxes and table rows for plain text display.
 */
package org.oblavo.ponyach;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.oblavo.ponyach.net.PonyachReaderNetService;

public class PonyachHelpPage extends PonyachInfoPage
{

	public PonyachHelpPage()
	{
	}

	public PonyachHelpPage(boolean need_links)
	{
		super(need_links);
	}

	public static final String HELP_URL = "help.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.info_page, container, false);
	}

	@Override
	public void construct(Document doc)
	{
		if (need_links)
		{
			TextView boards_al = PonyachReaderUtils.makeBoardsFromVector(((PonyachReaderActivity)getActivity()).getBoardVector(),
					(PonyachReaderActivity)getActivity(), this, null, false);
			((LinearLayout)getView().findViewById(R.id.boardsRefsStAl)).addView(boards_al);
		}
		Element el = doc.select("body").first();
		// Replaces the style attribute of every spoiler box with the value "inline".
		el.select("div.spoilerbox").attr("style", "inline");
		// A <br /> at the end of each table row keeps the rows on separate lines once
		// Html.fromHtml flattens the table markup.
		el.select("tr").append("<br />");
		
		String text = el.html();
		// Text before the first "<br />" is dropped. A page without one is shown whole.
		text = text.substring(Math.max(0, text.indexOf("<br />")));
		((TextView)getView().findViewById(R.id.infoText)).setText(Html.fromHtml(text));
	}

	@Override
	public void onFailToGet()
	{
		Toast.makeText(getActivity(), "Не удалось получить страницу " + getPageUrl(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getPageUrl()
	{
		String res = null;
		try
		{
			// On failure res stays null, and requestPage logs an error instead of fetching.
			res = PonyachReaderNetService.makePonyURL(HELP_URL);
		}
		catch (Exception e)
		{
		}
		return res;
	}

}
