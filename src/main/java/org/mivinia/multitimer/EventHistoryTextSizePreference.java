/*
 * Preference dialog that picks an integer text size in dp from a NumberPicker limited by minValue
 * and maxValue, which are read from styled attributes. The constructor builds one label per
 * allowed value. The picker is set up when the dialog view is bound, and the chosen value is
 * persisted as an int on confirmation.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import app.ui.StyleAttrs;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.multitimerfree.R;

public class EventHistoryTextSizePreference extends DialogPreference {

	public int currentValue;
	public int minValue;
	public int maxValue;

	public NumberPicker picker;
	
	public String[] displayedValues = null;

	public EventHistoryTextSizePreference(Context context){
		this(context, null);
	}
	public EventHistoryTextSizePreference(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}
	
	public EventHistoryTextSizePreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleAttrs.styleAttrs);
		// Read from positions 7 and 1 of StyleAttrs.styleAttrs, defaulting to a range of 0 to 200.
		minValue = attributes.getInteger(7, 0);
		maxValue = attributes.getInteger(1, 200);
		
		attributes.recycle();
		
		// One label per value from min to max inclusive: min 10 and max 14 give 5 labels, "10 dp"
		// to "14 dp".
		displayedValues = new String[maxValue - minValue + 1];
		for(int i=0;i<displayedValues.length;i++){
			displayedValues[i] = String.valueOf(minValue + i) + " dp";
		}
		setDialogLayoutResource(R.layout.event_history_text_size_selector);
	}
	
	@Override
	public void onBindDialogView(View view){
		super.onBindDialogView(view);
		picker = view.findViewById(R.id.text_size_picker);
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setValue(currentValue);
		// Labels are matched by position, so label i stands for value minValue + i.
		picker.setDisplayedValues(displayedValues);
	}

	@Override
	public void onDialogClosed(boolean positiveResult){
		if(positiveResult){
			int value = picker.getValue();
			// The picked value is kept and persisted only if the change listener accepts it.
			if(callChangeListener(value)){
				currentValue = value;
				persistInt(value);
			}
		}
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index){
		// Uses 0 when the XML default attribute is absent.
		return a.getInt(index, 0);
	}
	
	@Override
	public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue){
		if(restorePersistedValue){
			// 0 when nothing is stored yet.
			currentValue = getPersistedInt(0);
		}else{
			if(defaultValue != null){
				currentValue = (Integer)defaultValue;
				persistInt(currentValue);
			}
		}
	}
}
