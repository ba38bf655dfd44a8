/*
 * Shows a post's thumbnail, fetched over the network only when the view is first drawn. onDraw
 * triggers requestThumbImage. The network service calls FileArrived or FailToGetFile, which store
 * a scaled bitmap under the view's lock and post image_setter to the UI thread. image_setter swaps
 * in the bitmap or an error image, resizes the sibling text and sets loaded. Until then onMeasure
 * reports the fake maximum size. setImage, and setVisibility(GONE), reset the state through
 * onReinit, which cancels an open request and drops queued work.
 */
package org.oblavo.ponyach.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import org.oblavo.ponyach.ImageViewActivity;
import org.oblavo.ponyach.PonyachReaderActivity;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;
import org.oblavo.ponyach.net.PonyachReaderNetService;

/**
 * BoardPostImage extends ImageView and loads post thumbnail images from network.
 */
public class BoardPostImage extends ImageView implements PonyachReaderUtils.FileArrivedListener, View.OnLongClickListener, View.OnClickListener {
	public static final String LOG_TAG = "PonyachBoardPostImage";
	
	private String full_img, thumb_img, name, weight;
	private int full_width, full_height;
	/**
	 * Scaled thumbnail size, computed by scaledDecode on API 8 and later and applied as the text
	 * margin when the image is shown.
	 */
	private int s_width = 0, s_height = 0;
	/**
	 * Size reported by onMeasure until loaded; set to the maximum thumbnail size by setImage and
	 * to 0 when the view is GONE.
	 */
	private int fake_width, fake_height;
	private int priority = 0;
	/**
	 * requested means a fetch was started for the current image; loaded means image_setter has
	 * installed a bitmap or the error image. Both are reset by onReinit.
	 */
	private boolean requested = false;
	private boolean loaded = false;
	/**
	 * Holds the decoded bitmap between FileArrived and image_setter only; it is cleared once
	 * handed to the view.
	 */
	private Bitmap btm = null;
	private Runnable image_setter = new Runnable() {
		@Override
		public void run() {
			synchronized (BoardPostImage.this) {
				// A reset after the bitmap arrived turns the pending result into garbage, so it is
				// recycled rather than shown.
				if (!requested) {
					recycleBitmap();
					return ;
				}

				if (PonyachReaderActivity.android_ver >= 8) {
					BoardPostText text = ((BoardPostText)(((ViewGroup)(getParent())).findViewById(R.id.postText)));
					text.setMargin(s_width, s_height);
				}

				deleteProgressBar();
				if (btm == null) { // image not loaded, put error image
					setImageResource(R.drawable.error_page);
				} else {
					setImageBitmap(btm);
					// Clearing the field keeps recycleBitmap from recycling the bitmap the view
					// now displays.
					btm = null;
				}
				loaded = true;
			}
			
			postInvalidate();
		}
	};
	
	public BoardPostImage(Context context) {
		super(context);
		prepareMe();
	}

	public BoardPostImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareMe();
	}

	public BoardPostImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prepareMe();
	}

	private void prepareMe() {
		// long click is passed on to the parent view
		setOnLongClickListener(this);
		setOnClickListener(this);
		// Drawing cache is turned off so the view keeps no extra bitmap copy of the thumbnail.
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(true);
	}

	public void setImage(
			String full_img,
			String thumb_img,
			String name,
			String weight,
			int full_width,
			int full_height,
			int priority)
	{
		// Compared before onReinit and before the fields change, because afterwards thumb_img
		// already holds the new value.
		boolean same_thumb = (this.thumb_img != null && this.thumb_img.equals(thumb_img));

		onReinit();
		this.full_img = full_img;
		this.thumb_img = thumb_img;
		this.name = name;
		this.weight = weight;
		this.full_width = full_width;
		this.full_height = full_height;
		this.priority = priority;
		setWillNotDraw(false);

		fake_height = (int)(getResources().getDimension(R.dimen.post_image_max_height));
		fake_width = (int)(getResources().getDimension(R.dimen.post_image_max_width));
		// With an unchanged thumbnail URL the current drawable is kept instead of being replaced
		// by the transparent pixel.
		if (!same_thumb)
			setImageResource(R.drawable.transparent_pixel);
	}

	public String getFullImagePath() {
		return this.full_img;
	}

	public String getThumbImagePath() {
		return this.thumb_img;
	}

	public String getImageName() {
		return this.name;
	}

	public String getImageWeight() {
		return this.weight;
	}

	public int getFullImageWidth() {
		return this.full_width;
	}

	public int getFullImageHeight() {
		return this.full_height;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isRequested() {
		return this.requested;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first draw starts the download, so thumbnails of posts that are never drawn are
		// never fetched.
		if (!requested) {
			requestThumbImage();
		}
		// Before loading nothing is drawn, only the fake-sized blank space.
		if (loaded) {
			super.onDraw(canvas);
		}
	}

	private void deleteProgressBar() {
		ViewGroup parent = ((ViewGroup)(getParent()));

		View progbar = parent.findViewById(R.id.postLoading);
		if (progbar != null) {
			progbar.setVisibility(View.GONE);
		}

		// Below API 8 the text, anchored to the loading view by BoardPost, is re-anchored to the
		// image once the loading view is gone.
		if (PonyachReaderActivity.android_ver < 8) {
			View text = parent.findViewById(R.id.postText);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)(text.getLayoutParams());
			param.addRule(RelativeLayout.RIGHT_OF, R.id.postImage);
			text.setLayoutParams(param);
		}
		parent.postInvalidate();
	}

	protected synchronized void requestThumbImage() {
		// Set before the request is issued so a reply that comes back right away is not dropped as
		// a cancelled one.
		requested = true;
		((PonyachReaderActivity)(getContext()))
			.getNetService()
			.asyncGetFileWorld(this, thumb_img, thumb_img, null, priority, true);
	}

	/**
	 * Always returns true. Data that doesn't decode is handled as a failed download: the error
	 * image shows.
	 */
	@Override
	public boolean FileArrived(InputStream is, String original_url) {
		int height = (int)(getResources().getDimension(R.dimen.post_image_max_height));
		int width = (int)(getResources().getDimension(R.dimen.post_image_max_width));
		Bitmap bitm = scaledDecode(is, width, height);
		if (bitm != null) {
			synchronized (BoardPostImage.this) {
				// onReinit may have run during decoding; the fresh bitmap is then recycled instead
				// of shown.
				if (!requested) {
					bitm.recycle();
					return true;
				}
				// A bitmap still waiting from an earlier reply is recycled before it is replaced.
				recycleBitmap();
				btm = bitm;
				post(image_setter);
			}
		} else {
			// Undecodable data shows the error image, just like a failed download.
			FailToGetFile(original_url);
		}
		return true;
	}

	@Override
	public void FailToGetFile(String original_url) {
		synchronized (this) {
			btm = null;
			if (requested) {
				post(image_setter);
			}
		}
	}

	@Override
	public void setVisibility(int vis) {
		super.setVisibility(vis);
		// Hiding the view cancels any fetch, stops drawing and collapses the measured size to 0 ×
		// 0.
		if (vis == View.GONE) {
			onReinit();
			setWillNotDraw(true);
			fake_height = 0;
			fake_width = 0;
		}
	}

	/**
	 * Recycle image bitmap if has
	 */
	private void recycleBitmap() {
		if (btm != null) {
			btm.recycle();
			btm = null;
		}
	}

	private synchronized void onReinit() {
		recycleBitmap();
		// A request is cancelled only while still outstanding; a loaded image needs no cancel.
		if (requested && !loaded) {
			((PonyachReaderActivity)(getContext()))
				.getNetService()
				.cancelFileRequest(this);
		}
		// Drops an image_setter that was posted but has not run yet, so an old result cannot be
		// shown for a new image.
		removeCallbacks(image_setter);
		requested = loaded = false;
	}

	/**
	 * Report fake dimensions until the image is loaded
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!loaded)
			setMeasuredDimension(fake_width, fake_height);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onLongClick(View v) {
		// The long click is forwarded to the parent post, so it behaves as a long press on the
		// whole post.
		return ((View)(getParent())).performLongClick();
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing until the thumbnail, or the error image, has been shown.
		if (requested && loaded) {
			try {
				Intent intent = new Intent(getContext(), ImageViewActivity.class);
				intent.putExtra("URL", PonyachReaderNetService.makePonyURL(full_img));
				getContext().startActivity(intent);
			} catch (Exception e) {
				/* do nothing */
			}
			System.gc();
		}
	}

	/**
	 * Scale image on the fly to save memory. Also calculate dymensions for board
	 * posts text view layout on API 8 and later.
	 * 
	 * @param is
	 *            - InputStream for Bitmap image
	 * @param width
	 *            - desired width of the image.
	 * @param height
	 *            - desired height of the image.
	 * @return Bitmap for given InputStream.
	 */
	public Bitmap scaledDecode(InputStream is, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inScaled = false;
		// The full image is decoded unscaled; afterwards options holds its real width and height.
		Bitmap bitm = BitmapFactory.decodeStream(is, null, options);
		if (bitm != null) {
			int real_width = options.outWidth;
			int real_height = options.outHeight;
			// scale to fit in given dimension.
			float scale = Math.max(real_width / (float) width, real_height / (float) height);
			// A scale of 1 or less keeps the real size, since the image is never enlarged.
			if (PonyachReaderActivity.android_ver >= 8) {
				// On API 8 and later fill global dimension values
				if (scale > 1) {
					s_height = (int) Math.ceil(real_height / scale);
					s_width = (int) Math.ceil(real_width / scale);
				} else {
					s_height = real_height;
					s_width = real_width;
				}
			}
			if (scale > 1.0) {
				int scaled_height = (int) Math.ceil(real_height / scale);
				Bitmap ret = Bitmap.createScaledBitmap(bitm, (int) Math.ceil(real_width / scale), scaled_height, false);
				// createScaledBitmap may return the same object, which must not be recycled.
				if (ret != bitm)
					bitm.recycle();
				bitm = ret;
			}
		}
		return bitm;
	}
}
