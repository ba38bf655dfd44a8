/*
 * Shows a reply form dialog for a board thread, fetches a captcha in the background while the user
 * types, and hands the finished post to the activity's post listener. show() stores the quoted
 * text, thread, board and captcha key before the dialog is built. onCreateDialog restores any
 * saved draft, fills the fields and starts a request chain through NeedCaptchaResolver,
 * ChallengeNumResolver and CapthaImageResolver, which write the shared volatile flags
 * need_captcha, error_in_get_captcha and capth. Pressing send reads the fields and starts a
 * PosterThread, which polls those flags until it can post directly or open a CapthaFragment with
 * the image. Touching the file field launches a picker chosen by a preference, and a
 * FileResultHandler registered on the activity turns the picker's result into the attached file.
 */
package org.oblavo.ponyach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.net.PonyachReaderNetService;

public class PostFragment extends DialogFragment{
	/**
	 * Request codes for the picker launches. Each picker gets its own code, so FileResultHandler
	 * can tell from requestCode which kind of Uri or extra to read.
	 */
	public static final int REQUEST_CODE_AFILE   = 183;
	public static final int REQUEST_CODE_DEFAULT = 182;
	public static final int REQUEST_CODE_GALLERY = 184;
	public static final int REQUEST_CODE_FILEMAN = 185;
	public static final int REQUEST_CODE_MINORIKO= 186;
	private View set = null;
	private String txt = "";
	private String name = "";
	private String mail = "";
	private String theme = "";
	private File file = null;
	private String data = "";
	private String recaptcha_challenge = "";
	/**
	 * Sent as the captcha response whenever PosterThread posts without a captcha, since nothing in
	 * this class replaces it.
	 */
	private String recaptcha_response  = "manual_challenge";
	private String recaptcha_server_id = "";
	private int thread_num;
	private String board;
	private String fragment_tag;
	private EditText file_in = null;
	private EditText text_in = null;
	private PonyachReaderUtils.OnActivityResultHandler activity_result_handler = null;
	/**
	 * Id of the latest network request in the captcha chain. Each step overwrites it, so onDestroy
	 * can cancel only the request that is still pending.
	 */
	private int req_id = 0;
	/**
	 * These three fields are written by network callbacks and read by PosterThread on its own
	 * thread, which is why they are volatile.
	 */
	private volatile boolean need_captcha = true;
	private volatile boolean error_in_get_captcha = false;
	private volatile Bitmap capth;
	/**
	 * Set after a picker launches and cleared when its result arrives, so repeated touches cannot
	 * start a second picker.
	 */
	private boolean picker_openned = false;
	
	/**
	 * Bundle keys used by onSaveInstanceState here and by the bundle passed to CapthaFragment.
	 */
	public final static String 	BUNDLE_NAME = "bundle_post_fragment_name",
								BUNDLE_MAIL = "bundle_post_fragment_mail",
								BUNDLE_THEME = "bundle_post_fragment_theme",
								BUNDLE_FILE = "bundle_post_fragment_file",
								BUNDLE_DATA = "bundle_post_fragment_data",
								BUNDLE_RECAPTCHA_CHALLENGE = "bundle_post_fragment_recap_challenge",
								BUNDLE_RECAPTCHA_RESPONSE = "bundle_post_fragment_recap_response",
								BUNDLE_RECAPTCHA_SERVER_ID = "bundle_post_fragment_recap_server_id",
								BUNDLE_THREAD = "bundle_post_fragment_thread",
								BUNDLE_BOARD = "bundle_post_fragment_board",
								BUNDLE_FRAGMENT_TAG = "bundle_post_fragment_tag";
	public final static String CHOOSER_TITLE = "Выберите изображение.";
	
	@SuppressLint("NewApi")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retention stays off while the form is being edited. The send handlers switch it on so
		// the same instance, which PosterThread reads, is kept if the activity is recreated.
		setRetainInstance(false);
		SharedPreferences sPref = getActivity().getSharedPreferences(getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);
		// The last name used is read from private preferences. A saved instance state overrides it
		// at the next line.
		name = sPref.getString(getActivity().getString(R.string.post_dialog_name_save), "");
		if(savedInstanceState != null){
			name = savedInstanceState.getString(BUNDLE_NAME);
			
			mail = savedInstanceState.getString(BUNDLE_MAIL);
			theme = savedInstanceState.getString(BUNDLE_THEME);
			data = savedInstanceState.getString(BUNDLE_DATA);
			recaptcha_challenge = savedInstanceState.getString(BUNDLE_RECAPTCHA_CHALLENGE);
			recaptcha_response = savedInstanceState.getString(BUNDLE_RECAPTCHA_RESPONSE);
			recaptcha_server_id = savedInstanceState.getString(BUNDLE_RECAPTCHA_SERVER_ID);			
			thread_num = savedInstanceState.getInt(BUNDLE_THREAD);
			board = savedInstanceState.getString(BUNDLE_BOARD);
			fragment_tag = savedInstanceState.getString(BUNDLE_FRAGMENT_TAG);
			
			// An empty string is stored for "no file" (see onSaveInstanceState), so an empty path
			// maps back to null.
			String f = savedInstanceState.getString(BUNDLE_FILE);
			if(f.length() > 0){
				file = new File(f);
			}else{
				file = null;
			}
		}
       // Use the Builder class for convenient dialog construction
       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
       // The view is kept in the set field because getFields and the "more" button look up the
       // inputs through it after the dialog is built.
       set = getActivity().getLayoutInflater().inflate(R.layout.post_dialog, null);
       builder.setView(set)

	    	.setPositiveButton(R.string.post_dialog_send, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			// On SDK levels above 7 the onShow listener replaces this handler. This path
	    			// posts with no dialog to dismiss, because AlertDialog closes itself after a
	    			// builder button listener returns.
	    			if( (android.os.Build.VERSION.SDK_INT) > 7){
	    				setRetainInstance(true);
	    				// The field values must be copied into members before the poster thread
	    				// starts, because that thread reads the members and not the views.
	    				getFields();	    				
	           			SharedPreferences sPref = getActivity().getSharedPreferences(getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);
	        			SharedPreferences.Editor ed = sPref.edit();
	           			ed.putString(getString(R.string.post_dialog_name_save), name);
	           			ed.commit();
		    			Thread thr = new Thread(new PosterThread(null));
		    			thr.start();
	    			}
	    		}
	    	})
	    	.setNegativeButton(R.string.post_dialog_cancel, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			getDialog().cancel();
	    		}
	    	}); 
       // The name, mail and subject inputs appear only after the "more" field is tapped, and that
       // field then hides itself.
       set.findViewById(R.id.editTextMore).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				set.findViewById(R.id.editTextName).setVisibility(View.VISIBLE);
				set.findViewById(R.id.editTextMail).setVisibility(View.VISIBLE);
				set.findViewById(R.id.editTextTheme).setVisibility(View.VISIBLE);
				set.findViewById(R.id.editTextMore).setVisibility(View.GONE);
			}
		});
       final AlertDialog dial = builder.create();

       // OnShowListener is used only above SDK level 7. In it the positive button gets a plain
       // View listener, so the dialog stays open until PosterThread dismisses it.
       if( (android.os.Build.VERSION.SDK_INT) > 7){
    	   dial.setOnShowListener(new DialogInterface.OnShowListener() {
	    		@Override
	    		public void onShow(DialogInterface dialog) {
        			if(getActivity() != null){
        				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
        				.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		        		Button but = dial.getButton(DialogInterface.BUTTON_POSITIVE);
		        		but.setOnClickListener(new View.OnClickListener() {
		        			@Override
		        			public void onClick(View v) {
		        				setRetainInstance(true);
		        				getFields();
		               			SharedPreferences sPref = getActivity().getSharedPreferences(getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);
		            			SharedPreferences.Editor ed = sPref.edit();
		               			ed.putString(getString(R.string.post_dialog_name_save), name);
		               			ed.commit();
		        				// Passing dial lets the thread dismiss the form once it has
		        				// posted, shown the captcha or given up.
		        				Thread thr = new Thread(new PosterThread(dial));
		        				thr.start();
		        			}
		        		});
	        		}
	    		}
	    	});
       }
       ((EditText)(set.findViewById(R.id.editTextName))).setText(name);
       ((EditText)(set.findViewById(R.id.editTextMail))).setText(mail);
       ((EditText)(set.findViewById(R.id.editTextTheme))).setText(theme);
       ((EditText)(set.findViewById(R.id.editTextData))).setText(data);
       ((EditText)(set.findViewById(R.id.editTextFile))).setText((file == null)?"":file.getPath());
       
       // Quoted text from show() is added to any restored draft on a new line, e.g. draft "abc"
       // with txt ">>12" gives "abc\n>>12"; no text adds no line.
       Editable edit_text = ((EditText)(set.findViewById(R.id.editTextData))).getText();
       edit_text.append((edit_text.length() == 0 || txt.length() == 0)?txt:("\n" + txt));
       // The quoted text is cleared so a recreated dialog does not append it a second time.
       txt = "";
       
       file_in = (EditText)(set.findViewById(R.id.editTextFile));
       // The file field opens a picker on touch instead of taking typed input.
       file_in.setOnTouchListener(new ImagePicker());
       
       text_in = (EditText)(set.findViewById(R.id.editTextData));
       
       // Until NeedCaptchaResolver reports otherwise, a captcha is assumed to be needed.
       need_captcha = true;
       error_in_get_captcha = false;
       
       // The captcha check needs the bound net service. If it is not bound yet, the check is
       // retried once after 500 ms, and the dialog is dismissed if it still is not bound.
       if(getActivity() != null && ((PonyachReaderActivity)getActivity()).getNetService() != null){
    	   req_id =((PonyachReaderActivity)getActivity()).getNetService().asyncHttpGetPony(new NeedCaptchaResolver(), PonyachReaderNetService.getPostPath() + "captcha.php", null, getFGPriority(), false);
       }else{
    	   (new Handler()).postDelayed(new Runnable() {					
				@Override
				public void run() {
					if (getActivity() != null && ((PonyachReaderActivity)getActivity()).getNetService() != null){
						req_id =((PonyachReaderActivity)getActivity()).getNetService().asyncHttpGetPony(new NeedCaptchaResolver(), PonyachReaderNetService.getPostPath() + "captcha.php", null, getFGPriority(), false);
			       }else{
			    	   dial.dismiss();
			       }
				}
			}, 500);
       }
        return dial;
    }
    
    
    /**
     * Copies the four text inputs into the members. The file path is not read here, because file
     * is set only by the picker result handler.
     */
    private void getFields(){
       name = ((EditText)(set.findViewById(R.id.editTextName))).getText().toString();
       mail = ((EditText)(set.findViewById(R.id.editTextMail))).getText().toString();
       theme = ((EditText)(set.findViewById(R.id.editTextTheme))).getText().toString();
       data = ((EditText)(set.findViewById(R.id.editTextData))).getText().toString();
    }
    
    /**
     * Stores the reply context before the dialog is created, because onCreateDialog reads txt and
     * the captcha key. A failing show is logged and not rethrown.
     */
    public void show(FragmentManager manager, String tag, String txt, String rc_s_id, int thread, String board, String fragment_tag) {
    	this.txt = txt;
    	this.thread_num = thread;
    	this.board = board;
    	this.recaptcha_server_id = rc_s_id;
    	this.fragment_tag = fragment_tag;
    	try{
    		super.show(manager, tag);
    	}catch(Exception e){
    		Log.e("PonyachPostFragment", "show() failed " + board + "/" + thread + " - " + tag + " " + e.getMessage());
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	// The current input is read first, so the draft saved here matches what is on screen.
    	getFields();
    	outState.putString(BUNDLE_NAME, name);
		outState.putString(BUNDLE_MAIL, mail);
		outState.putString(BUNDLE_THEME, theme);
		// A null file is saved as an empty string, which onCreateDialog turns back into null.
		outState.putString(BUNDLE_FILE, (file == null)?"":file.getAbsolutePath());
		outState.putString(BUNDLE_DATA, data);
		outState.putString(BUNDLE_RECAPTCHA_CHALLENGE, recaptcha_challenge);
		outState.putString(BUNDLE_RECAPTCHA_RESPONSE, recaptcha_response);
		outState.putString(BUNDLE_RECAPTCHA_SERVER_ID, recaptcha_server_id);
		outState.putInt(BUNDLE_THREAD, thread_num);
		outState.putString(BUNDLE_BOARD, board);
		outState.putString(BUNDLE_FRAGMENT_TAG, fragment_tag);
    }
    
    /**
     * Requests use the application's foreground priority. The activity must be a
     * PonyachReaderActivity.
     */
    protected int getFGPriority(){
    	return ((PonyachReaderActivity)getActivity()).getPonyachReaderApplication().getForegroundPriority();
    }
    
    /**
     * req_id only holds the latest request of the captcha chain, so only that one is cancelled,
     * when the net service is bound. The picker result handler is also unregistered so it cannot
     * fire after this fragment is gone.
     */
    @Override
    public void onDestroy(){
    	if(((PonyachReaderActivity)getActivity()).getNetService() != null)
    		((PonyachReaderActivity)getActivity()).getNetService().cancelRequestById(req_id);
    	if(activity_result_handler != null){
    		((PonyachReaderActivity)getActivity()).removeOnActivityResultHandler(activity_result_handler);
    		activity_result_handler = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * Reads the board's captcha.php reply. A page with no links means posting needs no captcha.
     * Any link, or a failed request, starts the reCAPTCHA chain.
     */
    class NeedCaptchaResolver implements PonyachReaderUtils.DocumentArrivedListener{
		
		@Override
		public void DocumentArrived(Document doc, String original_url) {
			if(doc.select("a").isEmpty()){
				need_captcha = false;
			}else{
				getCaptchaChallenge();
			}
		}

		@Override
		public void FailToGetDocument(String original_url) {
			getCaptchaChallenge();
		}
		
		/**
		 * Asks the reCAPTCHA noscript page for a challenge, with the board's server key as the "k"
		 * parameter.
		 */
		protected void getCaptchaChallenge() {
			need_captcha = true;
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("k", recaptcha_server_id);
			req_id =((PonyachReaderActivity)getActivity()).getNetService()
			.asyncHttpGetWorld(new ChallengeNumResolver(), "http://www.google.com/recaptcha/api/noscript", "http://www.google.com/recaptcha/api/noscript", param, getFGPriority(), false);
		}
    }
    
    /**
     * Parses the challenge id from the noscript page and requests the captcha image for it. A
     * failed request marks the captcha as failed so PosterThread stops waiting.
     */
    class ChallengeNumResolver implements PonyachReaderUtils.DocumentArrivedListener{

		@Override
		public void DocumentArrived(Document doc, String original_url) {
			// An "Input error" text in the page's first pre element sets the error flag, but the
			// challenge field is still read and the image still requested.
			if(doc.select("pre") != null && doc.select("pre").first() != null)
				if(doc.select("pre").first().html().contains("Input error")){
					error_in_get_captcha = true;
				}
			// The challenge id is kept in recaptcha_challenge. It is later sent with the post and
			// used in the captcha dialog's tag.
			recaptcha_challenge = doc.select("input#recaptcha_challenge_field").first().attr("value");
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("c", recaptcha_challenge);
			req_id =((PonyachReaderActivity)getActivity()).getNetService()
			.asyncGetFileWorld(new CapthaImageResolver(), "http://www.google.com/recaptcha/api/image", "http://www.google.com/recaptcha/api/image", param, getFGPriority(), false);
		}

		@Override
		public void FailToGetDocument(String original_url) {
			error_in_get_captcha = true;
		}
    }
    
    /**
     * Decodes the captcha image into capth. A stream that does not decode sets the error flag, and
     * a successful decode clears it.
     */
    class CapthaImageResolver implements PonyachReaderUtils.FileArrivedListener{
		@Override
		public boolean FileArrived(InputStream is, String original_url) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			capth = BitmapFactory.decodeStream(is);
			if(capth == null)
				error_in_get_captcha = true;
			else
				error_in_get_captcha = false;	
			// The stream is treated as handled whether or not it decoded.
			return true;
		}

		@Override
		public void FailToGetFile(String original_url) {
			error_in_get_captcha = true;
		}
    }
    
    /**
     * Handles the result of exactly one picker launch. It unregisters itself before reading the
     * result, so a later picker must register a new handler.
     */
    class FileResultHandler extends PonyachReaderUtils.OnActivityResultHandler{
    	public FileResultHandler(int request_code) {
			super(request_code);
		}

		@Override
		public void handleActivityResult(int requestCode, int resultCode, Intent data) {
			((PonyachReaderActivity)getActivity()).removeOnActivityResultHandler(activity_result_handler);
        	// The field is cleared so onDestroy does not try to remove a handler that is already
        	// gone.
        	activity_result_handler = null;
        	// A cancelled picker or a missing Intent leaves the current file and field unchanged
        	// and only resets the picker state below.
        	if (resultCode == Activity.RESULT_OK && data != null) {
    	        switch(requestCode){
    	        case REQUEST_CODE_DEFAULT:
    	        	try{
    	        		Uri uri = data.getData();
    	        		// A content Uri is resolved to a file path through the MediaStore DATA
    	        		// column. A file Uri is converted directly. Any other scheme, or any
    	        		// exception, clears the file and shows a toast.
    	        		if (uri.getScheme().equals("content")){
    	        			String[] proj = { MediaStore.Images.Media.DATA };
                			Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            file = new File(cursor.getString(column_index));
    	        		}else if(uri.getScheme().equals("file")){
    	        			file = FileUtils.getFile(uri);
    	        		}else{
    	        			file = null;
    	        			(getActivity()).runOnUiThread(new Toaster(getActivity(),"Не удалось открыть файл.", Toast.LENGTH_SHORT));
    	        			file_in.setText("");  
    	        			break;
    	        		}
    	        		// For this picker the field shows the Uri path, while the other branches
    	        		// show only the file name.
    	        		file_in.setText(uri.getPath());  
    	        	}catch (Exception e){
    	        		file = null;
    	        		(getActivity()).runOnUiThread(new Toaster(getActivity(),"Не удалось открыть файл.", Toast.LENGTH_SHORT));
            			file_in.setText("");            			
    	        	}
                	break;
                case REQUEST_CODE_FILEMAN:
                case REQUEST_CODE_GALLERY:
                	Uri selectedImage = data.getData();	                	
                	String filePath;
                    // Gallery and file manager results use the same lookup, here through a
                    // content-resolver query that is closed after the path is read.
                    if (selectedImage.getScheme().equals("content")){
	                	String[] filePathColumn = {MediaStore.Images.Media.DATA};
	         
	                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	                    cursor .moveToFirst();
	         
	                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                    filePath = cursor.getString(columnIndex);
	                    cursor.close();
                    }else if (selectedImage.getScheme().equals("file")){
                    	filePath = selectedImage.getPath();
                    }else{
                    	// An unknown scheme leaves the previous file and field as they were.
                    	break;
                    }
                    file = new File(filePath);
                    if(file != null){
                    	file_in.setText(file.getName());
                    }else{
                    	file_in.setText("");
                    }
                	break;
    	        case REQUEST_CODE_MINORIKO:
    	        	// The "minoriko" picker returns its chosen file as the first entry of the
    	        	// "output" string array extra.
    	        	String fname = data.getStringArrayExtra("output")[0];
    	        	file = new File(fname);
    	        	if(file != null){
    	        		file_in.setText(file.getName());
    	        	}else{
    	        		file_in.setText("");
    	        	}
    	        	break;
    	        case REQUEST_CODE_AFILE:
                	try{
                		Uri uri = data.getData();
                		// The file chooser's Uri is converted with FileUtils. A failure clears the
                		// file and shows a toast.
                		file = FileUtils.getFile(uri);
                		file_in.setText(uri.getPath());  
                	}catch (Exception e){
                		file = null;
                		(getActivity()).runOnUiThread(new Toaster(getActivity(),"Не удалось открыть файл.", Toast.LENGTH_SHORT));
            			file_in.setText("");            			
                	}
                	break;
    	        // An unexpected request code clears both the field and the file.
    	        default:
    	        	file_in.setText("");
	            	file = null;	              
    	        }
          }
        	// Runs for every result, including a cancel, so the file field can open a picker again
        	// and focus returns to the message text.
        	picker_openned = false;
        	text_in.requestFocus();
    	}
    }
    
    /**
     * Starts one of five pickers on a touch-down, based on the open-file preference. Unknown
     * values fall back to a generic ACTION_GET_CONTENT picker for any type.
     */
    class ImagePicker implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int request_code = -1;

			// Only the initial press counts, and only while no picker is open. Other touch events
			// fall through and return false.
			if (actionCode == MotionEvent.ACTION_DOWN && ! picker_openned){
				SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String image_selector = sPref.getString(getString(R.string.pref_openfile_key), getString(R.string.pref_openfile_default));
				if (TextUtils.equals(image_selector, "gallery")){
					try {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						photoPickerIntent.setType("image/*");
						request_code = REQUEST_CODE_GALLERY;
						getActivity().startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
						picker_openned = true;
					} catch (Exception e) {
						Toast.makeText(getActivity(), "Gallery not found", Toast.LENGTH_SHORT).show();
						request_code = -1;
					}
				}else if (TextUtils.equals(image_selector, "filemanager")){
					try {
						Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
						photoPickerIntent.setType("file/*");
						request_code = REQUEST_CODE_FILEMAN;
						getActivity().startActivityForResult(photoPickerIntent, REQUEST_CODE_FILEMAN);
						picker_openned = true;
					} catch (Exception e) {
						Toast.makeText(getActivity(), "File manager not found", Toast.LENGTH_SHORT).show();
						request_code = -1;
					}				
				}else if (TextUtils.equals(image_selector, "minoriko")){
					Intent booruPickerIntent = new Intent(Intent.ACTION_PICK);
					booruPickerIntent.setType("danbooru/minoriko");
	             	File cache_dir;
	             	// getExternalFilesDir exists from API level 8, so older versions build the
	             	// app's external files path by hand.
	             	if (PonyachReaderActivity.android_ver < 8){
	             		String root = Environment.getExternalStorageDirectory().toString();
	             		cache_dir = new File(root + "/Android/data/org.oblavo.ponyach.net/files/");
	             	}else{
	             		cache_dir = getActivity().getExternalFilesDir(null);
	             	}       
	             	
	             	try{
	             		// On NullPointerException the touch is consumed without launching
	             		// anything.
	             		booruPickerIntent.putExtra("output", cache_dir);
	             		request_code = REQUEST_CODE_MINORIKO;
	             	}catch (NullPointerException e){
	             		return true;
	             	}
	             	try{
						getActivity().startActivityForResult(booruPickerIntent, REQUEST_CODE_MINORIKO);
						picker_openned = true;
	             	}catch (ActivityNotFoundException e){
	             		// When no activity takes the "minoriko" pick intent, its store page is
	             		// opened instead. request_code goes back to -1, so no result handler is
	             		// registered.
	             		request_code = -1;
                		try{
                			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.anonymous.dobrochan.minoriko"));
                			getActivity().startActivity(intent);
                		}catch (ActivityNotFoundException b){
                			Toast.makeText(getActivity(), "Minoriko not found", Toast.LENGTH_SHORT).show();
                		}
					}
				}else if (TextUtils.equals(image_selector, "filechooser")){
					try {
						Intent intent = new Intent(getActivity(), FileChooserActivity.class);
						request_code = REQUEST_CODE_AFILE;
						getActivity().startActivityForResult(intent, REQUEST_CODE_AFILE);
						picker_openned = true;
					} catch (Exception e) {
						Toast.makeText(getActivity(), "Cannot open FileChooser", Toast.LENGTH_SHORT).show();
						request_code = -1;
					}				
				}else{
					try {
						Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
						photoPickerIntent.setType("*/*");
						request_code = REQUEST_CODE_DEFAULT;
						getActivity().startActivityForResult(photoPickerIntent, REQUEST_CODE_DEFAULT);
						picker_openned = true;
					} catch (Exception e) {
						Toast.makeText(getActivity(), "No file managers found", Toast.LENGTH_SHORT).show();
						request_code = -1;
					}
				}
				// A result handler is registered only after a successful launch. request_code stays -1
				// when the launch failed.
				if(request_code != -1){
		       		activity_result_handler = new FileResultHandler(request_code);		       			               
	                ((PonyachReaderActivity)getActivity()).setOnActivityResultHandler(activity_result_handler);
				}	                
           		// Touch-down events that reach this block are consumed, even when no picker
           		// started.
           		return true;
			}
			return false;
		}
    	
    }
    
    /**
     * Shows a toast when posted to the UI thread, which lets the poster thread and result handler
     * display messages.
     */
    class Toaster implements Runnable{
    	private Activity actv;
    	private String msg;
    	private int time;
    	
    	Toaster(Activity actv, String msg, int time){
    		this.actv = actv;
    		this.msg = msg;
    		this.time = time;
    	}
    	
		@Override
		public void run() {
			Toast.makeText(actv, msg, time).show();			
		}
    }
    
    /**
     * Runs off the UI thread after send. It loops until the captcha state is settled, then either
     * reports a captcha error, opens the captcha dialog, or posts straight away.
     */
    class PosterThread implements Runnable{
    	private AlertDialog dial = null;
    	
    	PosterThread(AlertDialog dialog){
    		dial = dialog;
    	}
		@Override
		public void run() {
			boolean toasted = false;
			// Each pass checks the volatile flags again, so values written by the network
			// callbacks are seen here.
			while(true){
				if(need_captcha){
					// The error check comes before the image check, so a failed fetch stops the
					// wait even though capth is still null.
					if(error_in_get_captcha){
						errorCaptcha();
						break;
					}
					else if(capth == null){
						if(!toasted){
							toasted = true;
							(getActivity()).runOnUiThread(new Toaster(getActivity(), "Ожидание капчи...", Toast.LENGTH_LONG));
						}
						try {
							// The captcha is polled once a second, and the "waiting" toast is
							// shown only on the first pass.
							Thread.sleep(1000);
					    } catch(InterruptedException e) {}
					    continue;
					}else{
						if(getActivity() != null){
							Bundle bndl = new Bundle();						
							// The full form state is written into the bundle, so CapthaFragment
							// gets everything it needs to send the post along with the captcha
							// image.
							onSaveInstanceState(bndl);						
							bndl.putParcelable(CapthaFragment.BUNDLE_BITMAP, capth);					
							CapthaFragment captha_allert = new CapthaFragment(bndl);
							try{
								captha_allert.show(getActivity().getSupportFragmentManager(), "Captcha dialog. " + recaptcha_challenge);
							}catch(Exception e){
								Log.e("PonyachPostFragment", "show() failed " + board + "/" + thread_num + " - " + captha_allert.getTag() + " " + e.getMessage());
							}							
						}
						break;
					}
				}else{
					((PonyachReaderActivity)getActivity()).getPostRequestListener()
					.post(name, mail, theme, file, data, recaptcha_challenge, recaptcha_response, thread_num, board, fragment_tag);
					// With no captcha needed, the stored fields are handed to the activity's post
					// listener, together with the default response value.
					break;
				}
			}
			// Only the send path that starts after onShow passes a dialog. The builder's button
			// path passes null and has nothing to dismiss.
			if(dial != null)
				dial.dismiss();
		}
		
		private void errorCaptcha(){
			(getActivity()).runOnUiThread(new Toaster(getActivity(),"Не удалось отобразить капчу.", Toast.LENGTH_SHORT));
		}
    }
}
