package app.dialog;

import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
		b.q.b.n touchHelper = adapter.itemTouchHelper;
		RecyclerView.ViewHolder vh = holder;
		final int movementFlags = touchHelper.m.d(touchHelper.r, vh);
		// Only bits 16 to 23 of the returned flags are tested. If none is set, the long click is
		// refused.
		final int absMask = movementFlags & 0xff0000;
		final boolean canDrag = (absMask != 0);

		if (!canDrag) {
			Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
			return false;
		}
		if (vh.itemView.getParent() != touchHelper.r) {
			Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of "
					+ "the RecyclerView which is controlled by this ItemTouchHelper.");
			return false;
		}
		// Any previous tracker is recycled before a new one is obtained, so at most one is held.
		if (touchHelper.t != null) {
			touchHelper.t.recycle();
		}
		touchHelper.t = VelocityTracker.obtain();
		touchHelper.i = 0f;
		touchHelper.h = 0f;
		touchHelper.q(vh, 2);

		// Returns false even after a start, so the long click is not reported as consumed.
		return false;
	}
}
