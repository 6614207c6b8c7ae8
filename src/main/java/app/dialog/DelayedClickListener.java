/*
 * Shows the row as pressed, then posts the row's click and its release to the handler's queue. The
 * pressed state is therefore set before the click runs.
 */
package app.dialog;

import android.os.Handler;
import android.view.View;

public class DelayedClickListener implements View.OnClickListener {

	public final DraggableItemView item;
	public final Handler handler;


	public DelayedClickListener(DraggableListAdapter adapter, DraggableItemView item, Handler handler) {
		this.item = item;
		this.handler = handler;
	}


	@Override
	public void onClick(View v) {

		this.item.setPressed(true);

		this.handler.post(new Runnable() {

			@Override
			public void run() {
				item.performClick();
				item.setPressed(false);
			}
		});
	}
}
