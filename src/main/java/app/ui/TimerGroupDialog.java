/*
 * Shows the timer groups held by timerBase.groupNames as a draggable list, where each row carries
 * an action menu whose entries depend on the row's position. The constructor derives the trimmed
 * menu variants once, and refreshItemStates hands them out whenever the list changes. Creating,
 * renaming and copying a group all share one name-entry AlertDialog. It checks the typed name,
 * calls timerBase to change the stored groups, and only on success updates the adapter. Results go
 * to the Listener: the confirm button reports the selected label through onGroupAction, and the
 * cancel button reports onGroupSelected with a null bundle.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DraggableListAdapter;
import util.text.TextBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

/**
 * Serves as its own adapter callback target for item menus and drag start and end, and wires the
 * buttons and the popup menu in the constructor.
 */
public class TimerGroupDialog extends Dialog
        implements DraggableListAdapter.ItemMenuListener, DraggableListAdapter.DragStartListener, DraggableListAdapter.DragEndListener
{
    public static final int DEFAULT_TIP_INDEX = 0;

    public MultiTimerBase timerBase;
    public MultiTimerApplication app;

    public TextView titleView = null;
    public ImageView menuButton = null;
    public RecyclerView groupList = null;
    public CheckBox copyCheckBox = null;

    /**
     * Parallel name and value lists for row menus, in the order of the resource arrays; each
     * trimmed variant below removes the same index from both lists so the names and values stay
     * aligned.
     */
    public ArrayList<String> keyNames = null;
    public ArrayList<Integer> keyValues = null;
    public ArrayList<String> keyNamesWithoutDelete = null;
    public ArrayList<Integer> keyValuesWithoutDelete = null;
    public ArrayList<String> keyNamesWithoutMoveUp = null;
    public ArrayList<Integer> keyValuesWithoutMoveUp = null;
    public ArrayList<String> keyNamesWithoutMove = null;
    public ArrayList<Integer> keyValuesWithoutMove = null;
    public ArrayList<String> keyNamesFirstOnly = null;
    public ArrayList<Integer> keyValuesFirstOnly = null;
    /**
     * The name dialog is built once and reused, so the group being edited and the copy flag are
     * kept in fields that its button handlers read at click time.
     */
    public AlertDialog nameDialog = null;
    public EditText nameInput = null;
    public DraggableListAdapter.ItemMenu editingGroup = null;
    public boolean copyMode = false;

    /**
     * Loaded from preferences so that each tip appears at most once across launches.
     */
    public boolean tip1Shown = false;
    public boolean tip2Shown = false;
    public boolean orderChanged = false;

    public Button button3 = null;
    /**
     * Receives the result when the dialog closes through its buttons; it may stay null, and then
     * closing reports nothing.
     */
    public Listener listener = null;

    /**
     * Builds the whole view tree, menu variants, adapter and listeners up front. Only show() and
     * the public methods act afterwards.
     */
    public TimerGroupDialog(MultiTimerBase context)
    {
        super(context, R.style.TimerGroupDialogTheme);
        this.timerBase = context;
        this.app = (MultiTimerApplication)context.getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setContentView later attaches it to the dialog window.
        View contentView = inflater.inflate(R.layout.timer_group_selector_view, null);
        titleView = (TextView) contentView.findViewById(R.id.group_selector_title);

        menuButton = (ImageView) contentView.findViewById(R.id.group_selector_menu);
        groupList = (RecyclerView)contentView.findViewById(R.id.group_list_view);
        groupList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                // A fresh popup is created on each tap, anchored to the tapped menu icon.
                PopupMenu popup = new PopupMenu(getContext(), anchor);
                popup.inflate(R.menu.timer_group_selector_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_settings:
                            {
                                // Opens the preferences screen at the timer-group section.
                                timerBase.openPreferences("timer_group_related", false);
                                break;
                            }
                            case R.id.menu_help:
                            {
                                String lang = Locale.getDefault().getLanguage();
                                String ref = null;
                                if (lang.equals("ja")) {
                                    ref = "help:help_timer_group.html";
                                } else {
                                    ref = "help:help_timer_group.html";
                                }
                                Dialog webViewer = timerBase.createDialog(ref, timerBase.getString(R.string.timer_group_help_title), true);
                                webViewer.show();
                                break;
                            }
                            case R.id.menu_delete: {
                                // Lists every stored group name for selection, and the
                                // DeleteGroupsListener keeps a reference to this dialog to act on
                                // the choice.
                                Dialog dialog = timerBase.createSelectionDialog(timerBase.groupNames, getContext().getString(R.string.delete_groups),
                                        false, new DeleteGroupsListener(TimerGroupDialog.this));
                                dialog.show();
                                break;
                            }
                        }
                        // Returning false reports the click as not consumed; each case has already
                        // done its work.
                        return false;
                    }
                });
                popup.show();
            }
        });

        copyCheckBox = contentView.findViewById(R.id.copy_checkbox);

        final ArrayList<DraggableListAdapter.ItemMenu> groups = new ArrayList<>();
        // Both lists are created here before they are filled from resources, with room for five
        // entries, one per Action.
        if (keyValues == null) {
            keyNames = new ArrayList<>(5);
            keyValues = new ArrayList<>(5);
        }
        String[] keyNamesArray = getContext().getResources().getStringArray(R.array.group_list_item_menu_keys);
        for (String name : keyNamesArray) {
            keyNames.add(name);
        }
        int[] keyValuesArray = getContext().getResources().getIntArray(R.array.group_list_item_menu_values);
        for (int value : keyValuesArray) {
            keyValues.add(Integer.valueOf(value));
        }

        // clone() gives a shallow copy of the list, so removing from it leaves keyNames intact.
        // Removing by Action.ordinal() only works because the resource arrays list the actions in
        // Action order.
        keyNamesWithoutMoveUp = (ArrayList<String>) keyNames.clone();
        keyNamesWithoutMoveUp.remove(TimerGroupDialog.Action.MOVE_UP.ordinal());
        keyValuesWithoutMoveUp = (ArrayList<Integer>) keyValues.clone();
        // ordinal() is an int, so this calls remove(int index) rather than remove(Object), even on
        // a list of Integer.
        keyValuesWithoutMoveUp.remove(TimerGroupDialog.Action.MOVE_UP.ordinal());

        keyNamesWithoutMove = (ArrayList<String>) keyNames.clone();
        keyNamesWithoutMove.remove(TimerGroupDialog.Action.MOVE_DOWN.ordinal());
        keyValuesWithoutMove = (ArrayList<Integer>) keyValues.clone();
        keyValuesWithoutMove.remove(TimerGroupDialog.Action.MOVE_DOWN.ordinal());

        // Starts from the list without MOVE_DOWN (index 4) and then removes index 3, which is
        // still MOVE_UP. That leaves CHANGE_NAME, COPY and DELETE for a lone group.
        keyNamesFirstOnly = (ArrayList<String>) keyNamesWithoutMove.clone();
        keyNamesFirstOnly.remove(TimerGroupDialog.Action.MOVE_UP.ordinal());
        keyValuesFirstOnly = (ArrayList<Integer>) keyValuesWithoutMove.clone();
        keyValuesFirstOnly.remove(TimerGroupDialog.Action.MOVE_UP.ordinal());

        // Removing index 2 from the three-entry first-only list drops DELETE, which leaves only
        // CHANGE_NAME and COPY.
        keyNamesWithoutDelete = (ArrayList<String>) keyNamesFirstOnly.clone();
        keyNamesWithoutDelete.remove(TimerGroupDialog.Action.DELETE.ordinal());
        keyValuesWithoutDelete = (ArrayList<Integer>) keyValuesFirstOnly.clone();
        keyValuesWithoutDelete.remove(TimerGroupDialog.Action.DELETE.ordinal());

        // Every row starts with the full menu; refreshItemStates below swaps in the right variant
        // for the first and last rows.
        for (String groupName : timerBase.groupNames) {
            groups.add(new DraggableListAdapter.ItemMenu(groupName, keyNames, keyValues));
        }

        final EntryListAdapter adapter = new EntryListAdapter(timerBase, groups);
        adapter.itemMenuListener = this;
        adapter.dragStartListener = this;
        adapter.dragEndListener = this;
        groupList.setAdapter(adapter);
        // Attach the adapter's touch helper to enable dragging; attaching also adds it as an item
        // decoration.
        adapter.itemTouchHelper.attachToRecyclerView(groupList);
        refreshItemStates();
        // Attached after the first refresh, so the selection callback only sees the fully prepared
        // list.
        adapter.selectionListener = new GroupListSelectionListener(this);

        titleView.setText(R.string.timer_group_list_dialog_title);
        // The buttons live in the inflated layout, so Dialog.findViewById can only find them after
        // this call.
        setContentView(contentView);

        Button button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Caps the number of groups at 30. At 30 or more a message formatted with that
                // limit is shown instead of the name dialog.
                if (timerBase.groupNames.size() >= 30) {
                    AlertDialog.Builder b = new AlertDialog.Builder(timerBase);
                    b.setMessage(String.format(getContext().getString(R.string.max_groups_message), 30)).
                            setPositiveButton(android.R.string.ok, null).show();
                }
                else {
                    // A null group means create mode; the name dialog clears its input and uses
                    // the create title.
                    showNameDialog(null, false);
                }
            }
        });

        button3 = (Button)findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmSelection(TimerGroupDialog.this);
            }
        });

        Button button2 = (Button)findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling dismisses first and then reports onGroupSelected with a null bundle.
                dismiss();
                if (listener != null) {
                    listener.onGroupSelected(TimerGroupDialog.this, null);
                }
            }
        });

        // Keeps the soft keyboard hidden when the list opens and stops the window from resizing
        // for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        tip1Shown = timerBase.prefs.getBoolean("tgld_tip1", false);
        tip2Shown = timerBase.prefs.getBoolean("tgld_tip2", false);
        setOnShowListener(new OnShowListener() {
            // Shows at most one tip per opening. Tip 2 is only considered once tip 1 has been
            // shown on an earlier opening, and only while a timer exists or the helper reports an
            // active count above zero; each tip's flag is saved when it is shown.
            public void onShow(DialogInterface dialog) {
                // Show tips
                if (!tip1Shown) {
                    timerBase.onTimerCountChanged("TIP1", R.string.timer_group_dialog_tip1, Toast.LENGTH_LONG);
                    TimerGroupDialog.this.tip1Shown = true;
                    MultiTimerBase.commitEditor(timerBase.prefs.edit().putBoolean("tgld_tip1", true));
                }
                else if (!tip2Shown){
                    if (app.getTimerCount() > 0 || app.getHelper().getActiveCount(true) > 0) {
                        timerBase.onTimerCountChanged("TIP2", R.string.timer_group_dialog_tip2, Toast.LENGTH_LONG);
                        TimerGroupDialog.this.tip2Shown = true;
                        MultiTimerBase.commitEditor(timerBase.prefs.edit().putBoolean("tgld_tip2", true));
                    }
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Hide tips
                timerBase.cancelToast("TIP1");
                timerBase.cancelToast("TIP2");
            }
        });
    }

    /**
     * Dismisses the dialog and then passes the label of the adapter's selected row to
     * onGroupAction. It relies on selectedItem being set whenever a listener is present, which
     * show() does through selectGroup when the current group is in the list.
     */
    public static void confirmSelection(TimerGroupDialog selector) {
        selector.dismiss();
        if (selector.listener != null) {
            EntryListAdapter adapter = (EntryListAdapter) selector.groupList.getAdapter();
            selector.listener.onGroupAction(selector, adapter.selectedItem.label, null);
        }
    }

    /**
     * The new item starts without menus; refreshItemStates then assigns them by position. Example
     * with two groups: adding a third gives it the menu without MOVE_DOWN, and the old last row,
     * now in the middle, gets all five actions.
     */
    public void addGroup(String groupName)
    {
        EntryListAdapter adapter = (EntryListAdapter) groupList.getAdapter();
        DraggableListAdapter.ItemMenu item = new DraggableListAdapter.ItemMenu(groupName, null, null);
        adapter.items.add(item);
        adapter.notifyDataSetChanged();
        refreshItemStates();
    }

    /**
     * Reads labels in adapter order, so the result reflects drag reordering rather than
     * timerBase.groupNames. It stops at the first null item.
     */
    public ArrayList<String> getGroupNames()
    {
        int count = groupList.getAdapter().getItemCount();
        ArrayList<String> result = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            DraggableListAdapter.ItemMenu item = ((EntryListAdapter)groupList.getAdapter()).getItem(i);
            if (item == null) {
                break;
            }
            result.add(item.label);
        }
        return result;
    }

    /**
     * Rebuilds every row from timerBase.groupNames. Because the rows are new objects, the
     * adapter's old selectedItem no longer matches any of them, so the current group is selected
     * again afterwards.
     */
    public void reloadGroups()
    {
        // Get ItemMenus
        final ArrayList<DraggableListAdapter.ItemMenu> groups = new ArrayList<>();
        for (String groupName : timerBase.groupNames) {
            groups.add(new DraggableListAdapter.ItemMenu(groupName, TimerGroupDialog.this.keyNames, TimerGroupDialog.this.keyValues));
        }

        // Reload group list
        EntryListAdapter adapter = (EntryListAdapter) groupList.getAdapter();
        // The adapter is told the list is empty before the new rows are added, then told again
        // once they are in place.
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        adapter.items.addAll(groups);
        adapter.notifyDataSetChanged();
        refreshItemStates();
        selectGroup(app.getCurrentGroup());
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives each row its menu by position. With three groups, row 0 loses MOVE_UP, row 1 keeps all
     * actions and row 2 loses MOVE_DOWN. A single group gets the three-entry first-only menu, so
     * it can neither move nor be deleted from its row. The items share these list objects rather
     * than copies, so changing one list changes the menu of every row that holds it.
     */
    public void refreshItemStates()
    {
        List<app.dialog.DraggableListAdapter.ItemMenu> items = ((EntryListAdapter) groupList.getAdapter()).items;
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            app.dialog.DraggableListAdapter.ItemMenu item = items.get(i);
            // The first-row check comes before the last-row check, so with one group the
            // first-only branch wins.
            if (i == 0) {
                if (count == 1) {
                    item.titles = keyNamesFirstOnly;
                    item.actionIds = keyValuesFirstOnly;
                }
                else {
                    item.titles = keyNamesWithoutMoveUp;
                    item.actionIds = keyValuesWithoutMoveUp;
                }
            }
            else if (i == count - 1) {
                item.titles = keyNamesWithoutMove;
                item.actionIds = keyValuesWithoutMove;
            }
            else {
                item.titles = keyNames;
                item.actionIds = keyValues;
            }
        }
        ((EntryListAdapter) groupList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Selects the current group before the window appears, so the highlighted row is correct from
     * the first frame.
     */
    @Override
    public void show()
    {
        // Select the current group
        selectGroup(app.getCurrentGroup());
        super.show();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * GONE also frees the checkbox's layout space, not just its visibility.
     */
    public void setCopyCheckVisible(boolean visible)
    {
        if (visible) {
            copyCheckBox.setVisibility(View.VISIBLE);
        }
        else {
            copyCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Declaration order matters: each ordinal is the index of that action in the menu resource
     * arrays, and the constructor trims lists by these indexes.
     */
    public static enum Action {
        CHANGE_NAME,
        COPY,
        DELETE,
        MOVE_UP,
        MOVE_DOWN
    }

    /**
     * Gives the adapter's selection callbacks a way back to the owning dialog.
     */
    public static class GroupListSelectionListener implements DraggableListAdapter.SelectionListener {
        public final TimerGroupDialog dialog;

        public GroupListSelectionListener(TimerGroupDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * onGroupSelected is called with a null bundle when the dialog is cancelled; onGroupAction
     * carries the selected group's label on confirm.
     */
    public static interface Listener {
        void onGroupSelected(TimerGroupDialog dialog, Bundle param);

        void onGroupAction(TimerGroupDialog dialog, String groupName, Bundle param);
    }

    /**
     * Group null means create; otherwise copy chooses between copy and rename. The button handlers
     * are built only on the first call and would hold that call's parameters, so they read the
     * editingGroup and copyMode fields instead.
     */
    public void showNameDialog(final DraggableListAdapter.ItemMenu group, final boolean copy)
    {
        if (timerBase == null) {
            return;
        }

        this.editingGroup = group;
        this.copyMode = copy;
        if (nameDialog == null) {
            nameInput = new EditText(getContext());
            nameInput.setMaxLines(1);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            nameInput.setHint(R.string.create_new_timer_group_hint);
            nameDialog = new AlertDialog.Builder(getContext()).setView(nameInput).
                    setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hides the keyboard before any follow-up message appears.
                            if (nameInput.hasFocus()) {
                                InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            Editable e = nameInput.getText();
                            // Empty input does nothing; the dialog's standard button handling
                            // still closes it.
                            if (e != null && e.length() != 0) {
                                final String newName = e.toString();
                                // Names containing '^' are rejected with a message; the name
                                // dialog itself still closes.
                                if (newName.contains("^")) {
                                    new AlertDialog.Builder(getContext()).
                                            setMessage(R.string.invalid_character_for_group_name).
                                            setPositiveButton(android.R.string.ok, null).create().show();
                                    return;
                                }
                                // Name unchanged
                                if (!copyMode && TimerGroupDialog.this.editingGroup != null &&
                                    TimerGroupDialog.this.editingGroup.label.equals(newName)) {
                                    return;
                                }
                                // The application's default group name cannot be taken by a user
                                // group.
                                if (newName.equals(app.defaultGroup)) {
                                    new AlertDialog.Builder(getContext()).setMessage(R.string.invalid_group_name).
                                            setPositiveButton(android.R.string.ok, null).create().show();
                                    return;
                                }
                                // The duplicate check applies to create, copy and rename alike.
                                if (timerBase.groupNames.contains(newName)) {
                                    new AlertDialog.Builder(getContext()).setMessage(TextBuilder.of(newName, " ").append(getContext().getString(R.string.group_already_exist)).toString()).
                                            setPositiveButton(android.R.string.ok, null).create().show();
                                    return;
                                }

                                // The list is changed only when timerBase reports success, so a
                                // failed store call leaves the rows untouched.
                                if (TimerGroupDialog.this.editingGroup == null) {
                                    if (timerBase.addTimerGroup(newName)) {
                                        addGroup(newName);
                                    }
                                } else {
                                    String orgGroupName = TimerGroupDialog.this.editingGroup.label;
                                    boolean result = false;
                                    if (copyMode) {
                                        result = timerBase.copyTimerGroup(orgGroupName, newName);
                                        if (result) {
                                            addGroup(newName);
                                        }
                                    }
                                    else {
                                        result = timerBase.changeTimerGroupName(orgGroupName, newName);
                                        if (result) {
                                            // A rename edits the existing row in place; its
                                            // position, and so its menu, stays the same.
                                            TimerGroupDialog.this.editingGroup.label = newName;
                                            groupList.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }).
                    setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (nameInput.hasFocus()) {
                                InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }).create();
        }

        // A rename fills in the current name with the cursor at the end. Copy and create start
        // from an empty field and differ only in title.
        if (this.editingGroup != null) {
            if (!copy) {
                nameInput.setText(this.editingGroup.label);
                nameInput.setSelection(this.editingGroup.label.length());
                nameDialog.setTitle(R.string.change_group_name_dialog_title);
            }
            else {
                nameInput.setText(null);
                nameDialog.setTitle(R.string.copy_timer_group);
            }
        } else {
            nameInput.setText(null);
            nameDialog.setTitle(R.string.create_new_timer_group);
        }
        nameDialog.show();
    }

    /**
     * Finds the first row whose label equals groupName by a linear scan. A null name or no match
     * leaves the previous selection unchanged.
     */
    public final void selectGroup(String groupName)
    {
        if (groupName == null) {
            return;
        }

        EntryListAdapter adapter = (EntryListAdapter)groupList.getAdapter();
        int index = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DraggableListAdapter.ItemMenu item = adapter.getItem(i);
            if (item.label != null) {
                if (item.label.equals(groupName)) {
                    index = i;
                    break;
                }
            }
        }

        if (index >= 0) {
            DraggableListAdapter.ItemMenu selected = adapter.items.get(index);
            if (selected != null) {
                adapter.selectedItem = selected;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * GONE hides the confirm button and removes its space from the button row.
     */
    public void setButton3Visible(boolean visible)
    {
        if (visible) {
            button3.setVisibility(View.VISIBLE);
        }
        else {
            button3.setVisibility(View.GONE);
        }
    }
}
