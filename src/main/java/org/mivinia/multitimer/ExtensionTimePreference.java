/*
 * Preference dialog for a timer extension span, stored as the serialized text of a
 * Timer2.TimeSpan. The dialog body is a fresh ExtensionTimePicker from onCreateDialogView.
 * onBindDialogView loads the current span into it, and onDialogClosed reads it back, serializes
 * and persists it. extensionTime holds the parsed span that getCurrentValueText formats.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import app.ui.ExtensionTimePicker;
import app.ui.Timer2;

public class ExtensionTimePreference extends DialogPreference {

	public Timer2.TimeSpan extensionTime = null;
	
	public ExtensionTimePicker extensionView;

	public ExtensionTimePreference(Context context){
		this(context, null);
	}
	public ExtensionTimePreference(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}
	
	public ExtensionTimePreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs);
		
		// Gives onSetInitialValue a picker to load into before any dialog view exists; binding
		// replaces it with the dialog's picker.
		extensionView = new ExtensionTimePicker(context);
	}
	
	/**
	 * Text of the current span as the timer's extension button shows it, on one line.
	 */
	public String getCurrentValueText(Context context){
		// Newlines in the display text become spaces, and the text is empty when no span is set.
		return extensionTime == null ? "" : extensionTime.toDisplayString().replace('\n', ' ');
	}

	@Override
	public void onBindDialogView(View view){
		super.onBindDialogView(view);
		// The dialog view from onCreateDialogView is the picker itself, so it is cast directly.
		extensionView = (ExtensionTimePicker)view;
		if(extensionTime != null) extensionView.setParams(extensionTime);

	}

	@Override
	public View onCreateDialogView(){
		return (new ExtensionTimePicker(getContext()));
	}

	@Override
	public void onDialogClosed(boolean positiveResult){
		Timer2.TimeSpan timeSpan;
		if(positiveResult){
			timeSpan = extensionView.getExtensionTime();
			String value = timeSpan.serialize();
			// The change listener receives the serialized string, not the TimeSpan.
			if(callChangeListener(value)){
				extensionTime = timeSpan;
				persistString(value);
			}
		}
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index){
		return a.getString(index);
	}
	
	// restorePersistedValue is true when the value is restored;
	// without a persisted or default value a new TimeSpan is used
	@Override
	public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue){
		if(restorePersistedValue){
			String value = getPersistedString(null);
			
			if(value != null){
				extensionTime = Timer2.TimeSpan.parse(value);
			}else if(defaultValue != null){
				extensionTime = Timer2.TimeSpan.parse((String)defaultValue);
			}else{
				// This new span is not persisted.
				extensionTime = new Timer2.TimeSpan();
			}
		}else{
			// Without restore, the XML default is parsed and stored; a null default leaves
			// extensionTime as it was.
			if(defaultValue != null){
				extensionTime = Timer2.TimeSpan.parse((String)defaultValue);
				persistString((String)defaultValue);
			}
		}
		if(extensionView != null ) extensionView.setParams(extensionTime);

	}

}
