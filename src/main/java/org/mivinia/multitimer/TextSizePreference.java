/*
 * A dialog preference for picking a whole number in a NumberPicker, with labels such as "14 dp".
 * The constructor reads the range, up to two special values with their own labels, and an optional
 * message from styled attributes, and prebuilds one label per value. onSetInitialValue fills
 * selectedValue, and onBindDialogView loads it into the picker each time the dialog opens.
 * onDialogClosed writes the picked value back with persistInt.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.ui.StyleAttrs;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.multitimerfree.R;

public class TextSizePreference extends DialogPreference
{
	public NumberPicker picker;
	public int selectedValue;
	public String[] displayValues = null;
	public int minValue;
	public int maxValue;
	public int firstSpecialValue = -9999;
	public int secondSpecialValue = -9999;
	public String firstSpecialText = null;
	public String secondSpecialText = null;
	public TextView messageView;
	public CharSequence message = null;
	
	/**
	 * Maps a value to its label by offsetting with minValue: with minValue 8, value 12 reads index
	 * 4. Values outside minValue to maxValue throw ArrayIndexOutOfBoundsException.
	 */
	public String getDisplayValue(int id){
		return displayValues[id - minValue];
	}

	public TextSizePreference(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr);

		TypedArray a = context.obtainStyledAttributes(attr, StyleAttrs.styleAttrs);
		
		minValue = a.getInteger(7, 0);
		maxValue = a.getInteger(1, 200);
		// -9999 marks a special value as unset, so no label is replaced for it.
		firstSpecialValue = a.getInteger(3, -9999);
		secondSpecialValue = a.getInteger(4, -9999);
		firstSpecialText = a.getString(5);
		secondSpecialText = a.getString(6);
		
		message = a.getText(2);
		
		a.recycle();

		// Builds one label per value in the inclusive range: minValue 10 and maxValue 30 give 21
		// labels. When both special values are the same, the first special text wins.
		displayValues = new String[maxValue - minValue + 1];
		
		for (int i = 0; i < displayValues.length; i ++){
			if (firstSpecialValue != -9999 && firstSpecialText != null && firstSpecialValue == i + minValue){
				displayValues[i] = firstSpecialText;
			}
			else if (secondSpecialValue != -9999 && secondSpecialText != null && secondSpecialValue == i + minValue){
				displayValues[i] = secondSpecialText;
			}
			else{
				displayValues[i] = (i + minValue) + " dp";
			}
		}
		
		setDialogLayoutResource(R.layout.text_size_selector);
		
	}
	
	public TextSizePreference(Context context, AttributeSet attr)
	{
		this(context, attr, android.R.attr.dialogPreferenceStyle);
	}
	
	public TextSizePreference(Context context)
	{
		this(context, null);
	}
	
	@Override
	public void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		picker = view.findViewById(R.id.text_size_picker);
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setValue(selectedValue);
		picker.setDisplayedValues(displayValues);

		messageView = view.findViewById(R.id.selector_message);
		if (message != null){
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
		else{
			messageView.setVisibility(View.GONE);
		}
	}
		
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// When the user selects "OK", persist the new value
		if (positiveResult)
		{
			int value = picker.getValue();
			// A listener returning false vetoes the change, leaving both selectedValue and storage
			// as they were.
			if (callChangeListener(value)) {
				selectedValue = value;
				persistInt(value);
			}
		}
		
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, 0);
	}
	
	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Restoring reads the stored int, or 0 if none is stored; otherwise a non-null default is
		// stored at once. With neither, selectedValue keeps its earlier value, which is 0 for a
		// new object.
		if (restoreValue){
			selectedValue = this.getPersistedInt(0);
		} else if (defaultValue != null) {
			selectedValue = (Integer) defaultValue;
			persistInt(selectedValue);
		}
	}
}
