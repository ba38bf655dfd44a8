/*
 * Base fragment for pages that show one fetched HTML document. Once the activity exists, it asks
 * the net service for getPageUrl() and registers itself as the listener. The arrival callback and
 * the failure callback both store their result in document and post this Runnable to the UI
 * thread, where run chooses construct or onFailToGet. Subclasses supply the URL, the rendering and
 * the failure message.
 */
package org.oblavo.ponyach;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.PonyachReaderUtils.AbstractConstructor;
import org.oblavo.ponyach.PonyachReaderUtils.DocumentArrivedListener;
import org.oblavo.ponyach.net.PonyachReaderNetService;

public abstract class PonyachInfoPage extends Fragment implements DocumentArrivedListener, AbstractConstructor, Runnable
{

	private Document document = null;
	protected boolean need_links = false;

	public PonyachInfoPage()
	{
	}

	public PonyachInfoPage(boolean need_links)
	{
		this.need_links = need_links;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		requestPage();
	}

	/**
	 * Asks the service for the page. Without the service nothing is asked: the main screen asks again for its
	 * panels once the service connects.
	 */
	public void requestPage()
	{
		PonyachReaderNetService serv = ((PonyachReaderActivity)getActivity()).getNetService();
		if (serv != null)
		{
			int priority;
			if (getActivity() instanceof PonyachReaderMain)
			{
				// Requests from the main screen use background priority; requests from any other
				// activity use foreground priority.
				priority = ((PonyachReaderActivity)getActivity()).getPonyachReaderApplication().getBackgroundPriority();
			}
			else
			{
				priority = ((PonyachReaderActivity)getActivity()).getPonyachReaderApplication().getForegroundPriority();
			}
			// The URL serves as both request key arguments, and allowCache() is passed through so
			// subclasses can override it.
			String t_url = getPageUrl();
			if (t_url == null)
				Log.e(((PonyachReaderActivity)getActivity()).getTag(), getTag() + " info_fragment getPageUrl() error");
			else
				serv.asyncHttpGetWorld(this, t_url, t_url, null, priority, allowCache());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels any request still registered with the service for this fragment.
		PonyachReaderNetService serv = ((PonyachReaderActivity)getActivity()).getNetService();
		if (serv != null)
			serv.cancelGetRequest(this);
	}

	@Override
	public final void DocumentArrived(Document doc, String original_url)
	{
		document = doc;
		getActivity().runOnUiThread(this);
	}

	@Override
	public final void FailToGetDocument(String original_url)
	{
		document = null;
		getActivity().runOnUiThread(this);
	}

	@Override
	public void run()
	{
		// Both callbacks end here on the UI thread; a failure has set document to null before
		// posting.
		if (!PonyachReaderUtils.isDocumentValid(document))
			onFailToGet();
		else
			construct(document);
		document = null; // Дабы не засорять память
	}

	public boolean allowCache()
	{
		return true;
	}

	public abstract String getPageUrl();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Turns off instance retaining when state is saved.
		setRetainInstance(false);
	}
}
