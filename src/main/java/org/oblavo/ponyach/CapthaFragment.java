/*
 * Dialog that shows a captcha image, takes the typed answer and submits a pending post through the
 * activity's post request listener. The post draft (name, mail, theme, file, text, thread, board,
 * fragment tag) and the captcha challenge arrive in a Bundle. They come either through the
 * constructor or, after recreation, through onCreateDialog, and both paths go through rebuild.
 * onSaveInstanceState writes the same keys back, so the draft and the image survive a
 * configuration change.
 */
package org.oblavo.ponyach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

@SuppressLint("HandlerLeak")
public class CapthaFragment extends DialogFragment
{
	private String board, fragment_tag;
	private int thread_num;
	private String name = "", mail = "", theme = "";
	private File file = null;
	private String data = "";
	/**
	 * recaptcha_response starts as "manual_challenge" and is overwritten with the typed answer
	 * when the user confirms.
	 */
	private String recaptcha_challenge = "", recaptcha_response = "manual_challenge", recaptcha_server_id = "";
	public static final String BUNDLE_BITMAP = "captcha_img_bitmap";
	private Bitmap bitmap;

	public CapthaFragment()
	{

	}

	public CapthaFragment(Bundle inst_st)
	{
		if (inst_st != null)
			rebuild(inst_st);
	}

	/**
	 * Reads every field from the keys that onSaveInstanceState writes; an empty file path means no
	 * attachment, matching the empty string saved for a null file.
	 */
	private void rebuild(Bundle inst_st)
	{
		name = inst_st.getString(PostFragment.BUNDLE_NAME);
		mail = inst_st.getString(PostFragment.BUNDLE_MAIL);
		theme = inst_st.getString(PostFragment.BUNDLE_THEME);
		data = inst_st.getString(PostFragment.BUNDLE_DATA);
		recaptcha_challenge = inst_st.getString(PostFragment.BUNDLE_RECAPTCHA_CHALLENGE);
		recaptcha_response = inst_st.getString(PostFragment.BUNDLE_RECAPTCHA_RESPONSE);
		recaptcha_server_id = inst_st.getString(PostFragment.BUNDLE_RECAPTCHA_SERVER_ID);
		thread_num = inst_st.getInt(PostFragment.BUNDLE_THREAD);
		board = inst_st.getString(PostFragment.BUNDLE_BOARD);
		fragment_tag = inst_st.getString(PostFragment.BUNDLE_FRAGMENT_TAG);
		String file_name = inst_st.getString(PostFragment.BUNDLE_FILE);
		if (file_name.length() > 0)
			file = new File(file_name);
		else
			file = null;
		bitmap = inst_st.getParcelable(BUNDLE_BITMAP);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)		// My onSaveInstanceState
			rebuild (savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View ll = getActivity().getLayoutInflater().inflate(R.layout.captha_dialog, null);
		builder.setView(ll);
		// On confirm, the typed answer replaces recaptcha_response and the whole draft is handed
		// to the activity; if the fragment is already detached, getActivity() is null and nothing
		// is sent.
		builder.setPositiveButton(R.string.captha_enter, new DialogInterface.OnClickListener()
		{
			@SuppressLint("InlinedApi")
			public void onClick(DialogInterface dialog, int id)
			{
				recaptcha_response = ((EditText) ((AlertDialog) dialog).findViewById(R.id.captchaResponse)).getText().toString();
				if (getActivity() != null)
					((PonyachReaderActivity) getActivity()).getPostRequestListener().post(name, mail, theme, file, data, recaptcha_challenge, recaptcha_response, thread_num, board, fragment_tag);

			} // TODO Сделать как-нибудь лучше?
		});

		Dialog res = builder.create();

		((ImageView) ll.findViewById(R.id.captchaImage)).setImageBitmap(bitmap);

		// Keeps the soft keyboard open so the answer can be typed straight away.
		res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return res;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(PostFragment.BUNDLE_NAME, name);
		outState.putString(PostFragment.BUNDLE_MAIL, mail);
		outState.putString(PostFragment.BUNDLE_THEME, theme);
		// A null file is saved as an empty string, which rebuild turns back into null.
		outState.putString(PostFragment.BUNDLE_FILE, file == null ? "" : file.getAbsolutePath());
		outState.putString(PostFragment.BUNDLE_DATA, data);
		outState.putString(PostFragment.BUNDLE_RECAPTCHA_CHALLENGE, recaptcha_challenge);
		outState.putString(PostFragment.BUNDLE_RECAPTCHA_RESPONSE, recaptcha_response);
		outState.putString(PostFragment.BUNDLE_RECAPTCHA_SERVER_ID, recaptcha_server_id);
		outState.putInt(PostFragment.BUNDLE_THREAD, thread_num);
		outState.putString(PostFragment.BUNDLE_BOARD, board);
		outState.putString(PostFragment.BUNDLE_FRAGMENT_TAG, fragment_tag);
		outState.putParcelable(BUNDLE_BITMAP, bitmap);
	}

}
