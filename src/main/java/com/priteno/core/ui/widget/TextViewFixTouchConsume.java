/*
 * Only a link tap makes this TextView consume a touch. TextView.onTouchEvent passes each event to
 * the movement method. When that method is LocalLinkMovementMethod and finds a ClickableSpan under
 * the finger, it sets linkHit on the widget. The view then returns that flag instead of TextView's
 * own result, so all other touches fall through to the parent. With any other movement method,
 * linkHit stays false and onTouchEvent returns false.
 */
package com.priteno.core.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose links react to taps while touches elsewhere in the text fall through to the
 * parent, so a list row holding it still gets its item click.
 */
public class TextViewFixTouchConsume extends TextView {

	private boolean linkHit;

	public TextViewFixTouchConsume(Context context) {
		super(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared before each event so that a hit from an earlier event isn't reported again.
		linkHit = false;
		super.onTouchEvent(event);
		return linkHit;
	}

	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		/**
		 * One instance shared by every widget. It keeps no per-widget state, since the widget and
		 * buffer come with each call.
		 */
		private static LocalLinkMovementMethod instance;

		public static LocalLinkMovementMethod getInstance() {
			if (instance == null) {
				instance = new LocalLinkMovementMethod();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Turns view coordinates into layout coordinates. A tap at x=50 with 10 px of left
				// padding and no scroll lands at layout x=40.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				ClickableSpan[] links = new ClickableSpan[0];
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					// getOffsetForHorizontal snaps to the nearest offset even in the empty space
					// past a line's end, so taps right of the text are not counted as hitting a
					// link that ends the line.
					if (x <= layout.getLineRight(line)) {
						links = buffer.getSpans(off, off, ClickableSpan.class);
					}
				}
				// On DOWN the first span found is selected so it shows as pressed. On UP that
				// span's onClick runs.
				if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkHit = true;
					}
					return true;
				}
				// No link was hit, so the selection is cleared and Touch may still scroll.
				// Returning false leaves the event unconsumed.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			// Moves, cancels and other actions go to Touch, and its result is returned.
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
