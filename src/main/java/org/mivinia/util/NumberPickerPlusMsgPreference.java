/*
 * A dialog preference that offers a fixed list of integers from minValue to maxValue in steps of
 * step. The list is built once in the constructor from styled attributes. values holds the numbers
 * and displayValues their labels: a special label, or the number plus an optional suffix. The
 * dialog's picker works on indexes into these arrays. On a positive close the chosen entry's
 * number is stored in value and persisted. Restored and default values are clamped to the range
 * but not snapped to a step; indexOfValue maps them to the nearest entry.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.dialog.ThemeAttrs;

import org.mivinia.multitimerfree.R;

/**
 * A {@link android.preference.Preference} that displays a number picker as a
 * dialog.
 */
public class NumberPickerPlusMsgPreference extends DialogPreference {

    /**
     * Assigned only in onBindDialogView and read in onDialogClosed, so the dialog must be bound
     * before it is closed.
     */
    public net.simonvt.numberpicker.NumberPicker picker;

    public TextView messageView;
    
    public int minValue;
    public int maxValue;
    /**
     * -9999 means no special value, so an entry equal to -9999 can never get a special label.
     */
    public int firstSpecialValue = -9999; // value displayed as firstSpecialLabel
    public int secondSpecialValue = -9999; // value displayed as secondSpecialLabel
	public String firstSpecialLabel; // this label worked with firstSpecialValue
	public String secondSpecialLabel; // this label worked with secondSpecialValue
	public String suffix;
    public int[] values = null;
    public String[] displayValues = null;
	/**
	 * Example: over 0..10, a step of 3 lists 0, 3, 6 and 9; with wrapAround it lists 0, 3, 6, 9 and 10.
	 */
	public int step = 1; // distance between consecutive values
	public int count = 0; // number of values in the displayed list
	
	public CharSequence message;

	public int value; /* current value */
	
	public boolean wrapAround = false;

	public NumberPickerPlusMsgPreference(Context context) {
        this(context, null);
    }

	public NumberPickerPlusMsgPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }
	
	public NumberPickerPlusMsgPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Reads the attributes of ThemeAttrs.fourthAttrIds by position. Unset attributes default
        // to a range of 0..10 with a step of 1.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.fourthAttrIds);
        minValue = a.getInteger(9, 0);
        maxValue = a.getInteger(1, 10);
        firstSpecialValue = a.getInteger(5, -9999);
        secondSpecialValue = a.getInteger(6, -9999);
        firstSpecialLabel = a.getString(7);
        secondSpecialLabel = a.getString(8);
        message = a.getText(3);
        suffix = a.getString(10);
        step = a.getInteger(2, 1);
        wrapAround = a.getBoolean(4, false);
        a.recycle();

        // Example: min 5, max 20, step 4 gives 15/4+1 = 4 entries (5, 9, 13, 17). Since 15%4 is 3,
        // wrapAround adds a fifth entry, 20. A step of 0 makes this division throw
        // ArithmeticException.
        count = (maxValue-minValue)/step+1;
        if(((maxValue-minValue)%step>0) && wrapAround) count++;
        displayValues = new String[count];
        values = new int[count];
        int index = 0;
        int entryValue = minValue;
        while(index < count) {
        	// Only with wrapAround can the last step overshoot; that entry is clamped to maxValue.
        	if(wrapAround && entryValue>maxValue){
        		entryValue = maxValue;
        	}
        	else if(entryValue>maxValue){
        		break;
        	}
        	
        	values[index] = entryValue;
        	
            // The first special value is tested first, so it wins if both special values are
            // equal.
            if(firstSpecialValue != -9999 && firstSpecialLabel != null && firstSpecialValue == entryValue) {
            	displayValues[index] = firstSpecialLabel;
            }
            else if(secondSpecialValue != -9999 && secondSpecialLabel != null && secondSpecialValue == entryValue) {
            	displayValues[index] = secondSpecialLabel;
            }
            else{
            	displayValues[index] = String.valueOf(entryValue);
            	// The suffix is added after a space, and only to plain numbers, never to special
            	// labels.
            	if(suffix != null) displayValues[index] = displayValues[index] + " " + suffix;
        	}
            entryValue += step;
            index++;
        }

        setDialogLayoutResource(R.layout.number_picker_plus_msg);
    }

    public String getDisplayedValue(int value) {
    	// A value below the first entry makes indexOfValue return -1, and indexing with it throws
    	// ArrayIndexOutOfBoundsException.
    	return displayValues[indexOfValue(value)];
    }

    /**
     * Returns the exact index, or for a value between two entries the nearer one, with ties going
     * to the lower entry. Example, with values 0,5,10: 7 gives index 1 and 8 gives index 2. Values
     * below the first entry give -1, and values above the last give the last index.
     */
    public int indexOfValue(int value) {
        // The scan depends on values being ascending, which the constructor guarantees for a
        // positive step.
        for(int K=0; K<values.length; K++){
        	if(values[K] == value) return K;
        	else if(values[K] > value){
        		if(K>0 && value>values[K-1]){
            		return  (values[K]-value<value-values[K-1]) ? K:K-1;
        		}
        		else return -1;
        	}
        }
        return  values.length-1;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker = (net.simonvt.numberpicker.NumberPicker) view.findViewById(R.id.text_size_picker);
        picker.setMinValue(0);
        // The picker ranges over indexes 0..count-1, not over the preference's values.
        picker.setMaxValue(count-1);
        int index = indexOfValue(value);
        // For a value below the first entry, the method returns here, before the display labels
        // and the message are set.
        if(index < 0) return;
        picker.setValue(index);
        picker.setDisplayedValues(displayValues);

        messageView = ((TextView) view.findViewById(R.id.selector_message));
        if(message != null) {
        	messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        else{
        	messageView.setVisibility(View.GONE);            
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
        	int index = picker.getValue();
        	// An index past the last entry is ignored, so nothing is stored.
        	if(index > count-1) return;
        	else{
            	int newValue = values[index];
            	// If the change listener rejects the new value, both the field and the persisted
            	// value stay as they were.
            	if (callChangeListener(newValue)) {
                    value = newValue;
                    persistInt(value);
                }
            }
        }
		super.onDialogClosed(positiveResult);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, and is 0 when missing.
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            value = this.getPersistedInt(0);
            // A restored value is clamped. Example: range 5..20 with 30 persisted gives 20.
            if(value > maxValue) value = maxValue;
            else if(value < minValue) value = minValue;
        } else {
        	// With a null default, value keeps its prior content and nothing is persisted.
        	if(defaultValue != null){
        		value =((Integer) defaultValue).intValue();
                if(value > maxValue) value = maxValue;
                else if(value < minValue) value = minValue;

        		persistInt(value);
        	}
        }
    }
}
