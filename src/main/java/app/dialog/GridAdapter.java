/*
 * Supplies a grid with one text cell per entry of the owner dialog's item list, showing each
 * entry's label. The count is the list size and the row ID is the position. A cell is inflated
 * into the owner's grid view only when no recycled view is passed in; otherwise the recycled one
 * is reused.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.mivinia.multitimerfree.R;

public class GridAdapter extends BaseAdapter {
    public final QuickActionDialog owner;
    public final List items;
    public GridAdapter(QuickActionDialog owner, List items) {
        super();
        this.owner = owner;
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (convertView == null) {
            view = (TextView)(LayoutInflater.from(this.owner.context)).inflate(R.layout.quick_action_grid_item, this.owner.gridView, false);
        }
        // Every list entry must be a ListItem, or this cast throws ClassCastException.
        view.setText(((ListItem) this.items.get(position)).label);
        return view;
    }
}
