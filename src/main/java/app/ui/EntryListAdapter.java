/*
 * Passes its context and item list straight to DraggableListAdapter and adds no behavior of its
 * own.
 */
package app.ui;

import android.content.Context;

import java.util.List;

import app.dialog.DraggableListAdapter;

public class EntryListAdapter extends DraggableListAdapter {

    public EntryListAdapter(Context context, List<DraggableListAdapter.ItemMenu> items) {
        super(context,items);
    }
}
