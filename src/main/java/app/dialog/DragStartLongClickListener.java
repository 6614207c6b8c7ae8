/*
 * When the view is long-pressed, starts a drag of its view holder through the adapter's
 * ItemTouchHelper.
 */
package app.dialog;

import android.view.View;

public class DragStartLongClickListener implements View.OnLongClickListener {


	public final DraggableListAdapter adapter;
	public final DraggableListAdapter.DraggableViewHolder holder;


	public DragStartLongClickListener(DraggableListAdapter adapter, DraggableListAdapter.DraggableViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}


	@Override
	public boolean onLongClick(View arg0) {

		// Start dragging this item through the adapter's ItemTouchHelper
		adapter.itemTouchHelper.startDrag(holder);

		// Returning false reports the long click as not consumed.
		return false;
	}
}
