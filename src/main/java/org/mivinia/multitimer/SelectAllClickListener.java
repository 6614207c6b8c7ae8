/*
 * Click handler that checks every row of the list shown in the dialog held by the owning
 * SelectAllOnShowListener.
 */
package org.mivinia.multitimer;

import android.view.View;
import android.widget.ListView;

public class SelectAllClickListener implements View.OnClickListener {
	public final SelectAllOnShowListener outer;
	
	public SelectAllClickListener( SelectAllOnShowListener outer ) {
		this.outer = outer;
	}
	
	@Override
	public void onClick(View v) {
		ListView checkBoxPane = outer.dialog.getListView();
			
		// Rows 0 to count-1 are set checked; this only shows when the list has a choice mode.
		int numItems = checkBoxPane.getCount();
		for(int i=0;i<numItems;i++) {
			checkBoxPane.setItemChecked(i, true);
		}
	}
}
