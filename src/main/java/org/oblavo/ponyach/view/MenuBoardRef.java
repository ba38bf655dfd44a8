/*
 * A RelativeLayout that only carries a board path string: setBoard stores it and getBoard returns
 * it, null until set. It adds no layout, drawing or input behaviour of its own.
 */
package org.oblavo.ponyach.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MenuBoardRef extends RelativeLayout {

	private String board = null;
	
	public MenuBoardRef( Context context ) {
		super( context );
		prepareMe();
	}
	
	public MenuBoardRef( Context context, AttributeSet attrs ) {
		super( context, attrs );
		prepareMe();
	}
	
	public MenuBoardRef( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		prepareMe();
	}
	
	private void prepareMe() {}
	
	public void setBoard( String board_path ) {
		board = board_path;
	}
	
	public String getBoard() {
		return board;
	}
	
}
