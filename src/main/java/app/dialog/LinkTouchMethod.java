/*
 * Handles taps on links inside a TextView by finding the character under the finger. On release, a
 * URL link goes to linkListener as a parsed Uri, and any other link runs its own click.
 */
package app.dialog;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMethod extends LinkMovementMethod {
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Turns view coordinates into layout coordinates: padding is removed and scroll is
			// added. A tap at x=50 with 10 px left padding and a 30 px scroll gives x=70.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					// A URLSpan with no listener set falls back to the span's own onClick.
					if (link[0] instanceof URLSpan && linkListener != null) {
						String url = ((URLSpan) link[0]).getURL();
						Uri uri = Uri.parse(url);
						linkListener.onLinkClicked(widget, uri);
					} else {
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					// On press, the link's text range is selected so that it shows as highlighted.
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				}
				return true;
			} else {
				// A touch off any link clears the selection and then falls through to the default
				// handling.
				Selection.removeSelection(buffer);
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	public LinkClickListener linkListener = null;

	public interface LinkClickListener {
		void onLinkClicked(TextView widget, Uri link);
	}
}
