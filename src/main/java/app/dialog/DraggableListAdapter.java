/*
 * Backs a RecyclerView of ItemMenu rows that can be selected with a radio button, reordered by
 * dragging and given per-row popup menus. onCreateViewHolder makes each row and wires its click
 * listeners. onBindViewHolder shows an item, checks it when it is selectedItem, and attaches the
 * drag-start and menu listeners. During a drag the ItemTouchHelper moves entries in items; on drop
 * it has the TimerGroupDialog set as dragEndListener save and refresh the group list.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.TimerGroupDialog;
import app.ui.TimerGroupDialog.GroupListSelectionListener;
import app.ui.TimerItemView;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimerfree.R;

public class DraggableListAdapter extends RecyclerView.Adapter {


	/**
	 * titles and actionIds are parallel lists: ItemMenuClickListener takes the action at the index
	 * of the chosen title. equals is not overridden here, so two items are equal only when they
	 * are the same object.
	 */
	public static class ItemMenu {

		public String label = null;
		public List<String> titles = null;
		public List<Integer> actionIds = null;


		public ItemMenu(String label, List<String> titles, List<Integer> actionIds) {
			super();
			this.label = label;
			this.titles = titles;
			this.actionIds = actionIds;
		}
	}

	public interface DragEndListener {
	}

	public interface DragStartListener {
	}

	public interface ItemMenuListener {
	}

	public interface SelectionListener {
	}

	public Context context = null;

	public List<ItemMenu> items = null;
	public ItemMenuListener itemMenuListener = null;
	public SelectionListener selectionListener = null;
	public DragStartListener dragStartListener = null;
	public DragEndListener dragEndListener = null;
	public ItemMenu selectedItem = null;

	/**
	 * Allows only vertical drags and no swipes, since the swipe flags are 0.
	 */
	public ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
		}

		// A move is flagged on the dialog, so the drop below saves the new order.
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
			// Example: with items [a, b, c], moving from 0 to 2 removes a to give [b, c], then
			// inserts it at 2 to give [b, c, a]. This is the same move that notifyItemMoved
			// reports.
			items.add(to, items.remove(from));
			notifyItemMoved(from, to);
			((TimerGroupDialog) dragEndListener).orderChanged = true;
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			final View view = viewHolder.itemView;

			// Restore the view after it has been dropped
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
				// Puts back the elevation stored under this tag during the drag, then clears the
				// tag so a recycled view does not reuse it.
				final Object origZ = view.getTag(R.id.item_touch_helper_previous_elevation);
				if (origZ instanceof Float) {
					ViewCompat.setElevation(view, (Float) origZ);
				}
				view.setTag(R.id.item_touch_helper_previous_elevation, null);
			}
			view.setTranslationX(0f);
			view.setTranslationY(0f);

			viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);

			// The flag is cleared on every drop, so a drop without a move saves nothing.
			if (dragEndListener != null) {
				TimerGroupDialog dialog = (TimerGroupDialog) dragEndListener;
				if (dialog.orderChanged) {
					dialog.timerBase.saveGroupList(dialog.getGroupNames());
					dialog.refreshItemStates();
				}
				dialog.orderChanged = false;
			}
		}
	});


	public class DraggableItemClickListener implements View.OnClickListener {

		public DraggableItemView itemView = null;

		public DraggableItemClickListener(DraggableItemView itemView) {
			super();
			this.itemView = itemView;
		}

		@Override
		public void onClick(View v) {

			if (this.itemView == null)
				return;
			// Read before selectedItem changes; if the row was already checked, nothing needs
			// rebinding.
			boolean checked = itemView.checkButton.isChecked();
			selectedItem = itemView.getItem();

			if (selectionListener != null) {
				GroupListSelectionListener listener = (GroupListSelectionListener) selectionListener;
				// The dialog's third button is made visible on the first selection.
				if (listener.dialog.button3.getVisibility() != View.VISIBLE) {
					listener.dialog.setButton3Visible(true);
				}
			}

			if (!checked) {
				// A full rebind moves the check from the previously selected row to this one.
				notifyDataSetChanged();
			}
		}
	}


	public class DraggableViewHolder extends RecyclerView.ViewHolder {

		public DraggableViewHolder(View view) {
			super(view);
		}
	}

	public DraggableListAdapter(Context context, List<ItemMenu> items) {
		super();
		this.context = context;
		// Copies the references into a new list, so drags reorder only this adapter's list and not
		// the caller's.
		this.items = new ArrayList<ItemMenu>();
		this.items.addAll(items);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public ItemMenu getItem(int index) {

		return this.items.get(index);
	}

	public int indexOfItem(ItemMenu item) {

		if (item == null)
			return -1;
		return this.items.indexOf(item);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		DraggableViewHolder viewHolder = (DraggableViewHolder) holder;
		// Get the data item for this position
		final ItemMenu item = this.items.get(position);
		DraggableItemView itemView = (DraggableItemView) viewHolder.itemView;
		itemView.setItem(item);
		// Rebinding checks exactly the selected row and unchecks any recycled row.
		if (selectedItem != null && selectedItem.equals(item))
			itemView.setChecked(true);
		else
			itemView.setChecked(false);

		itemView.titleView.setOnLongClickListener(new DragStartLongClickListener(DraggableListAdapter.this,
				viewHolder));

		if (item.titles == null) {
			// INVISIBLE keeps the icon's space for items that have no menu.
			itemView.menuView.setVisibility(View.INVISIBLE);
		} else {
			itemView.menuView.setVisibility(View.VISIBLE);
			itemView.menuView.setOnClickListener(new ItemMenuClickListener(DraggableListAdapter.this, item));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// TimerItemView is passed where a DraggableItemView is expected, so it must be one.
		TimerItemView itemView = new TimerItemView(context);
		DraggableItemClickListener itemClickListener = new DraggableItemClickListener(itemView);
		Handler handler = new Handler();

		itemView.setOnClickListener(itemClickListener);
		// A tap on the title goes through DelayedClickListener, which clicks the row itself, so
		// taps on the title and on the row both reach itemClickListener.
		itemView.titleView.setOnClickListener(new DelayedClickListener(this, itemView, handler));

		itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return new DraggableViewHolder(itemView);
	}
}
