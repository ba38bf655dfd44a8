/*
 * Info page that fetches the site's contacts page and shows its body as HTML text in a TextView,
 * optionally below a row of board links.
 */
package org.oblavo.ponyach;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.oblavo.ponyach.net.PonyachReaderNetService;

public class PonyachContactsPage extends PonyachInfoPage
{
	public PonyachContactsPage()
	{
	}

	public PonyachContactsPage(boolean need_links)
	{
		super(need_links);
	}

	public static final String CONTACTS_URL = "contacts.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.info_page, container, false);
	}

	@Override
	public void construct(Document doc)
	{
		// Board links are added only for a page built with need_links set.
		if (need_links)
		{
			TextView boards_al = PonyachReaderUtils.makeBoardsFromVector(((PonyachReaderActivity)getActivity()).getBoardVector(),
					(PonyachReaderActivity)getActivity(), this, null, false);
			((LinearLayout)getView().findViewById(R.id.boardsRefsStAl)).addView(boards_al);
		}
		Element el = doc.select("body").first();
		// Scripts are removed so their code does not show up as text after conversion.
		el.select("script").remove();
		// The text view gets a LinkMovementMethod so that links in the converted HTML can be
		// tapped.
		String text = el.html();
		// Text before the first "<br />" is dropped. A page without one is shown whole.
		text = text.substring(Math.max(0, text.indexOf("<br />")));
		((TextView)getView().findViewById(R.id.infoText)).setText(Html.fromHtml(text));
		((TextView)getView().findViewById(R.id.infoText)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onFailToGet()
	{
		Toast.makeText(getActivity(), "Не удалось получить страницу " + getPageUrl(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getPageUrl()
	{
		// Any failure while building the URL leaves null, which requestPage in PonyachInfoPage
		// logs instead of sending a request.
		String res = null;
		try
		{
			res = PonyachReaderNetService.makePonyURL(CONTACTS_URL);
		}
		catch (Exception e)
		{
		}
		return res;
	}

}
