/*
 * Shows a post's text collapsed to a maximum height from a dimension resource and toggles it to
 * full height and back on click. onClick measures the unconstrained height, keeps the excess in
 * hidden_h and starts an ExpandAnimation that moves the max height across that range. lock blocks
 * further toggles until the animation ends and flips full_mode. shrink and expand set either state
 * directly and cancel any running animation.
 */
package org.oblavo.ponyach.view;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.oblavo.ponyach.PonyachReaderActivity;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;

public class BoardPostText extends TextView implements View.OnClickListener, View.OnLongClickListener {

	private boolean full_mode = false;
	private boolean lock = false;
	private boolean was_clicked_span = false;
	private int max_h = 0;
	private int hidden_h = 0;
	
	public BoardPostText( Context context ) {
		super( context );
		prepareMe();
	}
	
	public BoardPostText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		prepareMe();
	}
	
	public BoardPostText( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		prepareMe();
	}
	
	private void prepareMe() {
		setOnClickListener( this );
		setOnLongClickListener( this );
		this.max_h = getResources().getDimensionPixelSize( R.dimen.post_image_max_height );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Cleared before the superclass handles the touch, so only a spanClicked call made during
		// this gesture suppresses the following onClick toggle.
		was_clicked_span = false;
		return super.onTouchEvent( ev );
	}
	
	@Override
	public void onClick( View v ) {
		if ( was_clicked_span ) {
			was_clicked_span = false;
		} else if ( !lock ) {
			lock = true;
			if ( !full_mode ) {
				setMaxHeight( Integer.MAX_VALUE );
				// Measures with no height limit to get the full text height, then restores max_h
				// so the animation starts collapsed: max_h 300 and full height 800 give hidden_h
				// 500.
				measure( MeasureSpec.makeMeasureSpec( getMeasuredWidth(), MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE, MeasureSpec.AT_MOST ) );
				hidden_h = getMeasuredHeight() - max_h;
				setMaxHeight( max_h );
				// Text that already fits is left as it is, and the lock is released.
				if ( hidden_h <= 0 ) {
					lock = false;
				} else {
					startAnimation( new ExpandAnimation() );
				}
			} else {
				// Collapsing reuses the hidden_h stored by the last expansion.
				startAnimation( new ExpandAnimation() );
			}
		}
	}
	
	public void spanClicked() {
		was_clicked_span = true;
	}
	
	public void shrink() {
		stopAnimation();
		lock = false;
		full_mode = false;
		setMaxHeight( max_h );
		requestLayout();
	}
	
	public void expand() {
		stopAnimation();
		lock = false;
		full_mode = true;
		// Runs later via post, refreshing hidden_h for a later collapse and pinning the max height
		// to the full height.
		post( new Runnable() {
			public void run() {
				setMaxHeight( Integer.MAX_VALUE );
				measure( MeasureSpec.makeMeasureSpec( getMeasuredWidth(), MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE, MeasureSpec.AT_MOST ) );
				hidden_h = getMeasuredHeight() - max_h;
				setMaxHeight( getMeasuredHeight() );
				requestLayout();
			}
		} );
	}
	
	public void lock() {
		lock = true;
	}
	
	public void unlock() {
		lock = false;
	}
	
	private void stopAnimation() {
		if ( PonyachReaderActivity.android_ver >= 8 ) {
			Animation anim = getAnimation();
			if ( anim != null ) {
				anim.cancel();
			}
		}
	}
	
	public boolean isFullMode() {
		return full_mode;
	}
	
	// Wraps the floating text around a box of the given size
	public void setMargin( int width, int height ) {
		if ( PonyachReaderActivity.android_ver >= 8 ) {
			// Converts the box height to whole text lines, rounding up: height 100 with line
			// height 30 gives 4 lines. Only the first FloatingText span receives the margin.
			int lines = (int) Math.ceil( (float)height / getLineHeight() );
			CharSequence text = getText();
			if ( text != null && text instanceof Spanned ) {
				PonyachReaderUtils.FloatingText[] fl_text = ((Spanned)text).getSpans( 0, text.length(), PonyachReaderUtils.FloatingText.class );
				if ( fl_text.length > 0 ) {
					fl_text[0].setMargin( lines, width );
					postInvalidate();
				}
			}
		}
	}

	class ExpandAnimation extends Animation {
		
		ExpandAnimation() {
			super();
			setDuration( (long)getResources().getDimension( R.dimen.text_expand_speed ) );
		}
		
		ExpandAnimation( Context context, AttributeSet attrs ) {
			super( context, attrs );
			setDuration( (long)getResources().getDimension( R.dimen.text_expand_speed ) );
		}
		
		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t ) {
			// Does nothing once the lock is released. With max_h 300 and hidden_h 500, time 0.5
			// gives 550 in either direction; expanding ends at 800 and collapsing at 300.
			if ( lock ) {
				int new_m = 0;
				if ( !full_mode ) {
					new_m = (int)(max_h + hidden_h * interpolatedTime );
				} else {
					new_m = (int)(max_h + hidden_h * ( 1f - interpolatedTime ));
				}
				setMaxHeight( new_m );
				if ( interpolatedTime >= 1 ) {
					full_mode = !full_mode;
					lock = false;
				}
			}
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}
		
	}

	@Override
	public boolean onLongClick( View v ) {
		// Hands long presses to the parent view and returns its result, so the enclosing post
		// handles them.
		return ((View)getParent()).performLongClick();
	}
	
}
