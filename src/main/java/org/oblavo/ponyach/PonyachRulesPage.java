/*
 * Shows the site's rules page as styled text inside an info page, with an optional board link list
 * above it. construct gets the fetched document, adds a line break after each table row, drops the
 * content before the first break and renders the rest with Html.fromHtml. onFailToGet shows a
 * toast with the address from getPageUrl.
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

public class PonyachRulesPage extends PonyachInfoPage 
{
	public static final String RULES_URL = "rules.html";
	
	public PonyachRulesPage() {
		super();
	}

	public PonyachRulesPage(boolean need_links) {
		super(need_links);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.info_page, container, false);
	}
	
	public void construct(Document doc)
	{
		// Puts the board list, built from the activity's board vector, into boardsRefsStAl; the
		// fragment's view must already exist.
		if (need_links)
		{
			TextView blist = PonyachReaderUtils.makeBoardsFromVector(((PonyachReaderActivity)getActivity()).getBoardVector(),(PonyachReaderActivity)getActivity(),this,null,false);
			((LinearLayout)getView().findViewById(R.id.boardsRefsStAl)).addView(blist);
		}
		
		Element el = doc.select("body").first();
		// A break after every table row makes each row show on its own line.
		el.select("tr").append("<br />");
		String text = el.html();
		// Everything before the first break is dropped. A body with no break and no row is shown
		// whole.
		text = text.substring(Math.max(0, text.indexOf("<br />")));
		
		((TextView)getView().findViewById(R.id.infoText)).setText(Html.fromHtml(text));
	}
	
	public void onFailToGet()
	{
		Toast.makeText(getActivity(), "Не удалось получить страницу " + getPageUrl(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns null if makePonyURL throws, so the failure toast then ends with the text "null".
	 */
	public String getPageUrl()
	{
		String url = null;
		try {
			url = PonyachReaderNetService.makePonyURL(RULES_URL);
		} catch (Exception e) {
		}
		return url;
	}

}
