/*
 * Preference dialog that edits a default timer title as a persisted string. The stored value fills
 * an EditText when the dialog opens, and is saved only when the user confirms and the change
 * listener accepts it; title mirrors that stored value.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import org.mivinia.multitimerfree.R;

public class DefaultTimerTitlePreference extends DialogPreference {
	
	public String title;

	public EditText titleEditText;

	public DefaultTimerTitlePreference(Context context){
		this(context, null);
	}
	public DefaultTimerTitlePreference(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}
	
	public DefaultTimerTitlePreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.default_timer_title_dialog_layout);
	}
	
	@Override
	public void onBindDialogView(View view){
		super.onBindDialogView(view);
		titleEditText = view.findViewById(R.id.default_title);
		// Falls back to the current title when nothing is stored.
		titleEditText.setText(getPersistedString(title));
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult){
		if(positiveResult){
			String value = titleEditText.getText().toString();
			// A change listener returning false leaves both title and storage unchanged.
			if(callChangeListener(value)){
				title = value;
				persistString(value);
			}
		}
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index){
		return a.getString(index);
	}

	@Override
	public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue){
		// On restore, title is null when nothing is stored; otherwise a non-null XML default is
		// taken and written to storage at once.
		if(restorePersistedValue){
			title = getPersistedString(null);
		}else{
			if(defaultValue != null){
				title = (String)defaultValue;
				persistString(title);
			}
		}
	}

}
