/*
 * Marks a BoardPost as an opening post by setting is_op in every constructor, so isOP reports
 * true.
 */
package org.oblavo.ponyach.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Board OP post.
 */
public class BoardOPPost extends BoardPost {
	public BoardOPPost(Context context) {
		super(context);
		prepareMe();
	}

	public BoardOPPost(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareMe();
	}
	
	public BoardOPPost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prepareMe();
	}

	private void prepareMe() {
		is_op = true;
	}
}
