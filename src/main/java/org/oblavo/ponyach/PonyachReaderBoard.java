/*
 * Shows one page of a board as a flat list, with each thread's opening post followed by its
 * replies. On the first service connection, or on a manual update, it requests the board page
 * through the activity's page fetcher. BoardConstructorStandartApi then parses the returned
 * document into PostStorage items and either creates a BoardAdapter or refills the existing one in
 * place. Board, page count, page number and posts are saved to the bundle, so a recreated fragment
 * rebuilds its list without fetching again. A header of board links and a footer of page links are
 * attached to the list once per ListView.
 */
package org.oblavo.ponyach;

import static org.oblavo.ponyach.PonyachReaderUtils.getBoardPath;
import static org.oblavo.ponyach.PonyachReaderUtils.handleBoardsFromPage;
import static org.oblavo.ponyach.PonyachReaderUtils.handleCaptchaServerId;
import static org.oblavo.ponyach.PonyachReaderUtils.handlePagesFromPage;
import static org.oblavo.ponyach.PonyachReaderUtils.makeBoardsFromVector;
import static org.oblavo.ponyach.PonyachReaderUtils.makePagesFromNum;
import static org.oblavo.ponyach.PonyachReaderUtils.parseOpPost;
import static org.oblavo.ponyach.PonyachReaderUtils.parsePost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.oblavo.ponyach.PonyachReaderUtils.AbstractConstructor;
import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.BoardOPPost;

public class PonyachReaderBoard extends PonyachReaderFragment{
	
	public static final String BUNDLE_CURRENT_PAGE="ponyach_reader_fragment_bundle_page";
	public static final String BUNDLE_MAX_PAGES="ponyach_reader_fragment_bundle_max_pages";
	public static final String BUNDLE_POSTS_ARRAY="ponyach_reader_fragment_bundle_posts_array";
	
	/**
	 * Page number placed into the board path for every fetch.
	 */
	private int current_page;
	/**
	 * Number of pages shown in the footer's page links; restored from saved state and changed
	 * through setMaxPages.
	 */
	private int max_pages;
	
	public PonyachReaderBoard(String board, int page){
		super(board);
		current_page=page;
	}
	/**
	 * Used when the fragment is recreated, so board and pages come from the saved bundle in
	 * onCreate instead of the arguments.
	 */
	public PonyachReaderBoard(){
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// After a return from the back stack the ListView is new and has no header or footer,
		// while the adapter still exists, so construct would not add them; they are built here
		// from stored data.
		if( savedInstanceState==null && recreated_from_stack )
			this.setHeaderFooter( (ListView)v.findViewById( android.R.id.list ) );
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			current_board=savedInstanceState.getString(BUNDLE_CURRENT_BOARD);
			max_pages=savedInstanceState.getInt(BUNDLE_MAX_PAGES);
			current_page=savedInstanceState.getInt(BUNDLE_CURRENT_PAGE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A bundle marked BUNDLE_FAKE had no adapter when saved, so nothing is restored and the
		// page has to be loaded again.
		if((savedInstanceState!=null) && (!savedInstanceState.getBoolean(BUNDLE_FAKE, false))){
			@SuppressWarnings("unchecked")
			ArrayList<PostStorage> store=(ArrayList<PostStorage>)savedInstanceState.getSerializable(BUNDLE_POSTS_ARRAY);
			setHeaderFooter(getListView());
			setListAdapter(new BoardAdapter(getActivity(), R.layout.post_st, store, current_board, 
					getPonyachReaderActivity().getPonyachReaderApplication().getPriority(this) ));
			((PonyAdapter)getListAdapter()).notifyDataSetChanged();
			// is_updating starts true, so this call is what lets later manual updates through
			// beginUpdate.
			endUpdate();
		}
	}
	
	@Override
	public void onServiceConnected(PonyachReaderNetService net, boolean init_now) {
		super.onServiceConnected(net, init_now);
		// Fetches only when the base class reports that this fragment needs its first load;
		// restored fragments already hold their posts.
		if(init_now){
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			asyncHttpGetPony(	
				( (PonyachReaderPage)getActivity() ).getPageFetcher( getBoardConstructor() ), getBoardPath( current_board, 
					String.valueOf( current_page ), getPonyachApi() ), null, true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getPonyachReaderActivity().deselectAllTabs();
	}
	
	/**
	 * The header comes from the activity's board vector and the footer from max_pages. Any
	 * exception while adding them is logged and the list stays without them.
	 */
	protected void setHeaderFooter(ListView lw){
		TextView b= makeBoardsFromVector(getPonyachReaderActivity().getBoardVector(), getPonyachReaderActivity(), this, true);
		TextView p = makePagesFromNum(max_pages, getPonyachReaderActivity(), this, true);
		try{
			lw.addHeaderView(b);
			lw.addFooterView(p);
		}catch(Exception e){
			Log.e(getPonyachReaderActivity().getTag(), getTag() + " Failed to add header or footer view. "+e.getMessage());
		}
	}
	
	@Override
	public PostsContainer getPostsContainer(int number, String thread, String board) {
		return new AdaptedConteiner(((PonyAdapter)getListAdapter()).getArray());
	}
	
	public AbstractConstructor getBoardConstructor(){
		return new BoardConstructorStandartApi();
	}
	
	public int getMaxPages(){
		return max_pages;
	}
	
	public void setMaxPages(int max){
		max_pages = max;
	}
	
	public int getCurrentPage(){
		return current_page;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A saved bundle exists only between onCreate and onActivityCreated; saving in that window
		// copies the earlier state unchanged instead of reading fields that are not set up yet.
		if(getSavedBundle()!=null)
			outState.putAll(getSavedBundle());
		else{
			outState.putString(BUNDLE_CURRENT_BOARD, getCurrentBoard());
			outState.putInt(BUNDLE_MAX_PAGES, max_pages);
			outState.putInt(BUNDLE_CURRENT_PAGE, current_page);
			// Without an adapter there are no posts to save, so the fake flag tells the restore
			// path and the base class to load afresh.
			if( getListAdapter() == null )
				outState.putBoolean(BUNDLE_FAKE, true);
			else
				outState.putSerializable(BUNDLE_POSTS_ARRAY, (ArrayList<PostStorage>)((PonyAdapter)getListAdapter()).getArray());
		}
	}
	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The shared menu is adjusted for a board: the "new" item becomes "new thread" and
		// favorites are hidden.
		menu.findItem(R.id.menu_new).setTitle(R.string.menu_new_thread_title);
		menu.findItem(R.id.menu_favorites).setVisible(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()){
		// Update leaves b false, so the event is not consumed; beginUpdate ignores the tap while a
		// load is running.
		case R.id.menu_update:
			beginUpdate();
			break;
		case R.id.menu_new:
			newThread();
			b=true;
			break;
		}
		return b;
	}
	
	@Override
	public void onUpdate() {
		asyncHttpGetPony(	
			( (PonyachReaderPage)getActivity() ).getPageFetcher( getBoardConstructor() ), getBoardPath( current_board, 
				String.valueOf( current_page ), getPonyachApi() ), null, true);
	}
	
	/**
	 * The warning preference defaults to true. While it is on, a dialog with a smaller grey note
	 * is shown first, and confirming it opens the same post dialog as the direct path below.
	 */
	protected void newThread(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(sp.getBoolean(getActivity().getString(R.string.pref_allert_new_thread_key), true)){
			CharSequence text = getActivity().getString(R.string.allert_new_thread_text);
			SpannableString note = new SpannableString(getActivity().getString(R.string.allert_new_thread_note));
			note.setSpan( new RelativeSizeSpan(0.8f), 0, note.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			note.setSpan( new ForegroundColorSpan(Color.GRAY), 0, note.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			AlertDialog.Builder bl = new AlertDialog.Builder(getActivity());
			bl.setTitle(R.string.allert_new_thread_title);
			bl.setMessage(TextUtils.concat(text, note));
			bl.setCancelable(true);
			bl.setPositiveButton(R.string.allert_new_thread_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new PostFragment().show(getActivity().getSupportFragmentManager(), 
							getActivity().getString(R.string.post_dialog_new_thread), "", 
							getPonyachReaderActivity().getRecaptchaServerId(), 0, getCurrentBoard(), getTag());
				}
			});
			bl.setNegativeButton(R.string.allert_new_thread_no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			bl.show();
		}else{
			new PostFragment().show(getActivity().getSupportFragmentManager(), 
					getActivity().getString(R.string.post_dialog_new_thread), "", 
					getPonyachReaderActivity().getRecaptchaServerId(), 0, getCurrentBoard(), getTag());
		}
		
	}
	class BoardConstructorStandartApi implements AbstractConstructor{
		@Override
		public void onFailToGet() {
			endUpdate();
		}		
		@Override
		public void construct(Document d) {
			// The response can arrive after the fragment has lost its activity; then only the
			// update state is cleared.
			if(getActivity()==null){
				endUpdate();
				return;
			}
			// A missing adapter marks the first load. It decides both whether header and footer
			// are added from this document and whether a new adapter is created or the old list is
			// refilled.
			boolean is_adapter_set = getListAdapter()!=null;
			// The captcha server id is taken from every fetched page, not only from the first one.
			handleCaptchaServerId(d, getPonyachReaderActivity());
			if(!is_adapter_set){
				TextView b = handleBoardsFromPage(d, getPonyachReaderActivity(), PonyachReaderBoard.this, true);
				TextView p = handlePagesFromPage(d, getPonyachReaderActivity(), PonyachReaderBoard.this, true);
				try{
					getListView().addHeaderView(b);
					getListView().addFooterView(p);
				}catch(Exception e){
					Log.e(getPonyachReaderActivity().getTag(), getTag() + " Failed to add header or footer view on construct. "+e.getMessage());
				}
			}
			// A page without any form is treated as unparsable. endUpdate runs before finish
			// because it does nothing once the activity is gone.
			if(d.select("form").isEmpty()){
				Toast.makeText(getActivity(), "Не удалось разобрать страницу", Toast.LENGTH_SHORT).show();
				endUpdate();
				getActivity().finish();
				return;
			}
			// Paint support is detected from the first form's "Paint!" button and passed to every
			// post parser.
			boolean check_paint = !d.select("form").first().select("input[value=Paint!]").isEmpty();
			ArrayList<PostStorage> array=new ArrayList<PostStorage>(64);
			// Posts are flattened in document order. For example, two threads with three replies
			// each give eight entries: OP1, three replies, OP2, three replies.
			Elements threads= d.select("div[id^=thread]");
			for(Element thread :threads){
				PostStorage op=parseOpPost(thread, check_paint, current_board, getTag(), getActivity());
				// A failed opening post aborts the whole page and closes the activity, while
				// failed replies below are only skipped.
				if(op==null){
					Toast.makeText(getActivity(), "Ошибка открытия страницы", Toast.LENGTH_SHORT).show();
					endUpdate();
					getActivity().finish();
					return;
				}
				array.add(op);
				Elements posts= thread.select("td.reply");
				for(Element post : posts){
					// The opening post's id is passed so that each reply is tied to its thread.
					PostStorage pst=parsePost(post, false,  check_paint, current_board, getTag(), op.id, getActivity(), null);
					if(pst!=null)
						array.add(pst);
				}
			}
			// Refilling the same list object keeps the adapter and any container built over
			// getArray pointing at the current posts.
			if(is_adapter_set){
				List<PostStorage> st = ((PonyAdapter)getListAdapter()).getArray();
				st.clear();
				st.addAll(array);
			}else{
				setListAdapter(new BoardAdapter(getActivity(), R.layout.post_st, array, current_board, 
						getPonyachReaderActivity().getPonyachReaderApplication().getPriority(PonyachReaderBoard.this) ));
			}
			((PonyAdapter)getListAdapter()).notifyDataSetChanged();
			endUpdate();
		}
		
	}
	
	class BoardConstructorMobileApi implements AbstractConstructor{
		@Override
		public void onFailToGet() {
		}		
		@Override
		public void construct(Document d) {
			// TODO
			// Парсинг, но по мобильному api
		}		
	}
	
	class BoardAdapter extends PonyAdapter{

		public BoardAdapter(Context context, int textViewResourceId, List<PostStorage> objects, 
				String current_board, int priority) {
			super(context, textViewResourceId, objects, current_board, priority, PonyachReaderBoard.this.getTag());
		}
		
		@Override
		protected OnLongClickListener getOnLongClickListener(int position){
			final int pos = position;
			// Only opening-post rows get a long-click listener that opens their thread; other rows
			// use the default one.
			if( getItem(pos).is_op ){
				return new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						PonyachReaderActivity act=(PonyachReaderActivity)getContext();
						boolean pr = true;
						// Only a BoardOPPost view carries the thread number. Any other view logs a
						// warning and returns false, so the long click is not consumed.
						if(!( v instanceof BoardOPPost )){
							Log.w(act.getTag(), PonyachReaderBoard.this.getTag() + " : Thread openner must be called from oppost.");
							pr = false;
						}else{
							BoardOPPost bpt=(BoardOPPost)v;
							int post_num = bpt.getNum();
							act.getThreadOpenner().open(getCurrentBoard(), String.valueOf(post_num), PonyachReaderBoard.this.getTag());
						}
						return pr;
					}
				};
			}else
				return super.getOnLongClickListener(position);
		}
		
	}

}
