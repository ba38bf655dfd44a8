/*
 * Lays out one board post, a RelativeLayout holding the postImage, postLoading and postText
 * children, in either an image or a no-image arrangement. setUseImage and setNoImage choose the
 * arrangement and set prepared. If neither was called, onDraw falls back to preparePost, which
 * uses has_image. It also keeps the post number and a sorted set of referenced post numbers.
 */
package org.oblavo.ponyach.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.TreeSet;

import org.oblavo.ponyach.PonyachReaderActivity;
import org.oblavo.ponyach.R;

/**
 * Board post. Contains image and text.
 */
public class BoardPost extends RelativeLayout {
	/**
	 * Maximum thumbnail dimensions are read once and become the text margin reserved while an
	 * image loads.
	 */
	private int max_img_height = (int)(getResources().getDimension(R.dimen.post_image_max_height));
	private int max_img_margin = (int)(getResources().getDimension(R.dimen.post_image_max_width));

	protected int num = 0;
	protected boolean is_op = false;
	protected boolean has_image = false;
	protected boolean prepared = false;
	/**
	 * A TreeSet keeps the referenced numbers sorted and free of duplicates. getPostsRefs returns
	 * this live set, not a copy.
	 */
	protected TreeSet<Integer> posts_refs = new TreeSet<Integer>();

	public BoardPost(Context context) {
		super(context);
		prepareMe();
	}

	public BoardPost(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareMe();
	}

	public BoardPost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prepareMe();
	}

	/**
	 * setWillNotDraw(false) - drawing enabled
	 */
	private void prepareMe() {
		// Layouts skip onDraw by default; drawing must be on so onDraw can run preparePost lazily.
		setWillNotDraw(false);
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	public int getNum() {
		return num;
	}

	public boolean isOP() {
		return is_op;
	}

	public boolean hasImage() {
		return has_image;
	}
	
	public void setPostsRefs(Collection<Integer> posts) {
		posts_refs.clear();
		posts_refs.addAll(posts);
	}

	public TreeSet<Integer> getPostsRefs() {
		return posts_refs;
	}

	public void setUseImage(
			String full_img,
			String thumb_img,
			String name,
			String weight,
			int full_width,
			int full_height,
			int priority){
		// The child must be a BoardPostImage with id postImage, or the cast fails.
		BoardPostImage img = ((BoardPostImage)(findViewById(R.id.postImage)));
		img.setImage(full_img, thumb_img, name, weight, full_width, full_height, priority);
		// A thumbnail that is already loaded is just made visible, and the post keeps its image
		// layout. An unloaded one reserves the maximum space and shows the loading view.
		if (!img.isLoaded()) {
			setLayoutForImage();
		} else {
			img.setVisibility(View.VISIBLE);
			has_image = true;
			prepared = true;
		}
	}

	/**
	 * Set layout for post with no image
	 */
	public void setNoImage() {
		findViewById(R.id.postImage).setVisibility(View.GONE);
		findViewById(R.id.postLoading).setVisibility(View.GONE);
		BoardPostText text = ((BoardPostText)(findViewById(R.id.postText)));
		// A margin of (0, 0) lets the text take the space the image would use.
		text.setMargin(0, 0);
		has_image = false;
		prepared = true;
	}

	/**
	 * Set layout for post with image
	 */
	private void setLayoutForImage() {
		findViewById(R.id.postImage).setVisibility(View.VISIBLE);
		findViewById(R.id.postLoading).setVisibility(View.VISIBLE);
		// From API 8 the text is offset by a margin. Below it, the text is placed right of the
		// loading view, and BoardPostImage.deleteProgressBar later moves it right of the image.
		if (PonyachReaderActivity.android_ver >= 8) {
			BoardPostText text = ((BoardPostText)(findViewById(R.id.postText)));
			text.setMargin(max_img_margin, max_img_height);
		} else {
			View text = findViewById(R.id.postText);
			LayoutParams param = (LayoutParams)(text.getLayoutParams());
			param.addRule(RelativeLayout.RIGHT_OF, R.id.postLoading);
			text.setLayoutParams(param);
		}
		has_image = true;
		prepared = true;
	}

	/**
	 * With neither layout chosen, has_image is still false, so the post gets the no-image layout.
	 */
	public void preparePost() {
		if (!prepared) {
			if (!has_image) {
				setNoImage();
			} else {
				setLayoutForImage();
			}
			prepared = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!prepared) {
			preparePost();
		}
		super.onDraw(canvas);
	}
}
