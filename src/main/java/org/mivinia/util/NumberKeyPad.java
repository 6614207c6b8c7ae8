/*
 * Builds a keypad of twelve buttons in four rows (1–3, 4–6, 7–9, then AC, 0, CL) and feeds the
 * presses into the timer picker of a TimerCreatorDialog. Digit presses go to the focused hour,
 * minute or second field of the dialog's TimerPicker2, or of its TimerPicker when TimerPicker2 is
 * null. Each field takes two digits, and the value is capped at the field's maximum. After the
 * second digit, focus moves to the next field. The picker's focusedPicker and digitCount fields
 * carry this state between clicks. CL clears the focused field and AC resets every field.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.dialog.LayoutDirection;
import app.dialog.ThemeAttrs;
import app.ui.TimerCreatorDialog;

import org.mivinia.multitimerfree.R;

public class NumberKeyPad extends TableLayout implements View.OnClickListener {

	/**
	 * Any listener set here must be a TimerCreatorDialog.KeyPadListener, because onClick casts it
	 * to that type to reach the dialog.
	 */
	static public interface NumberKeyPadListener{
		/*
		 * Empty interface
		 */
	}

	/**
	 * The constructor always builds the buttons at 16sp, because this initializer runs before the
	 * constructor body. Later sizes go through setFontSize.
	 */
	public int fontSize = 16;
	/**
	 * The index equals the digit the button shows, and onClick uses it as the typed digit. Index 0
	 * is the "0" key in the bottom row.
	 */
	public Button[] digitButtons = new Button[10];
	public Button clearEntryButton;
	public Button clearAllButton;

	public NumberKeyPadListener keyListener;

	public NumberKeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStretchAllColumns(true);
        setShrinkAllColumns(true);
        int weight = 1;
		// With a width of 0 and a weight of 1, the three buttons in a row split its width equally.
		// This one params object is shared by every button.
		TableRow.LayoutParams p = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.thirdAttrIds);
		// Reads the first attribute of ThemeAttrs.thirdAttrIds, defaulting to true, to choose
		// between the framed and the frameless button background.
		boolean windowFrame = a.getBoolean(0, true);
		a.recycle();
		int selector = windowFrame ? R.drawable.button_selector1 : R.drawable.button_selector1_noframe;
	    int digit = 0;
	    for(int i=0; i<3; i++) {
	        TableRow row = new TableRow(getContext());
	        for(int j=0; j<3; j++) {
	    		// The increment comes before the digit is used, so the three rows hold 1–3, 4–6
	    		// and 7–9.
	    		digit++;
	    	    Button button = new Button(context);
	    	    digitButtons[digit] = button;
	    	    button.setText(String.valueOf(digit));
	    	    button.setTextColor(Color.WHITE);
	    	    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	    	    button.setBackgroundResource(selector);
	    	    button.setOnClickListener(this);
	            row.addView(button, p);
	        }
	        addView(row);
	    }

		// The bottom row is laid out as AC, then 0, then CL.
		TableRow row = new TableRow(getContext());
		
		clearAllButton = new Button(context);
		clearAllButton.setText("AC");
		clearAllButton.setTextColor(Color.WHITE);
		clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		clearAllButton.setBackgroundResource(selector);
		clearAllButton.setOnClickListener(this);
	    row.addView(clearAllButton, p);

		digit = 0;
		Button button = new Button(context);
	    digitButtons[digit] = button;
	    button.setText(String.valueOf(digit));
	    button.setTextColor(Color.WHITE);
	    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	    button.setBackgroundResource(selector);
	    button.setOnClickListener(this);
	    row.addView(button, p);

		clearEntryButton = new Button(context);
		clearEntryButton.setText("CL");
		clearEntryButton.setTextColor(Color.WHITE);
		clearEntryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		clearEntryButton.setBackgroundResource(selector);
		clearEntryButton.setOnClickListener(this);
	    row.addView(clearEntryButton, p);

		addView(row);
	}

	@Override
	public void onClick(View view) {
		// Without a listener there is no dialog to reach, so every press is ignored.
		if(keyListener == null) return;
		// Finds which digit button was pressed. Its index i is the digit to type.
		for(int i=0; i<digitButtons.length; i++){
			if(digitButtons[i].equals(view)){
				LayoutDirection rightToLeft = LayoutDirection.RIGHT_TO_LEFT;
				TimerCreatorDialog dialog = ((TimerCreatorDialog.KeyPadListener)keyListener).dialog;
				TimerPicker2 timerPicker2 = dialog.timerPicker2;
				if(timerPicker2 != null){
					if(i <= 9){
						// When no field has focus yet, the first digit goes to the picker's
						// initial field, and its digit count starts again at zero.
						if(timerPicker2.focusedPicker == null){
							timerPicker2.focusedPicker = timerPicker2.getInitialFocusPicker();
							timerPicker2.focusedPicker.getEditText().requestFocus();
							timerPicker2.focusedPicker.getEditText().setSelected(true);
							timerPicker2.digitCount = 0;
						}
						Editable text = timerPicker2.focusedPicker.getEditText().getEditableText();
						int maxValue = timerPicker2.focusedPicker.getMaxValue();
						// the first digit typed into a field starts from "00"
						if(timerPicker2.digitCount == 0){
							text.clear();
							text.append("00");
						}
						// keep two digits: drop the leading one and append the new one
						if(text.length() == 2){
							text.delete(0, 1);
						}
						// Example: a field shows "00" with digitCount 0 and 4 is pressed. The text
						// is reset to "00", trimmed to "0", and becomes "04". Pressing 7 next
						// trims "04" to "4" and gives "47". If maxValue is 23, that becomes "23".
						StringBuffer buffer = new StringBuffer(text.toString());
						buffer.append(i);
						try{
							if(Integer.parseInt(buffer.toString()) > maxValue){
								// The buffer holds two characters here, so replacing 0..2 swaps
								// its whole content for the maximum.
								buffer.replace(0, 2, String.valueOf(maxValue));
							}
						}
						catch(NumberFormatException e){}
						text.clear();
						text.append(buffer.toString());
						net.simonvt.numberpicker.NumberPicker focused = timerPicker2.focusedPicker;
						focused.x(focused.d);
						if(++timerPicker2.digitCount >= 2){
							// two digits entered: move on to the next field in reading order
							net.simonvt.numberpicker.NumberPicker current = timerPicker2.focusedPicker;
							net.simonvt.numberpicker.NumberPicker next;
							// In left-to-right order focus moves from hour to minute to second and
							// back to hour. Under RIGHT_TO_LEFT it moves from hour to second to
							// minute and back to hour.
							if(current.equals(timerPicker2.hourPicker)){
								next = timerPicker2.focusChangeDirection == rightToLeft ? timerPicker2.secondPicker : timerPicker2.minutePicker;
							}
							else if(current.equals(timerPicker2.minutePicker)){
								next = timerPicker2.focusChangeDirection == rightToLeft ? timerPicker2.hourPicker : timerPicker2.secondPicker;
							}
							else{
								next = timerPicker2.focusChangeDirection == rightToLeft ? timerPicker2.minutePicker : timerPicker2.hourPicker;
							}
							next.r();
						}
						else{
							timerPicker2.focusedPicker.r();
						}
					}
				}
				else{
					TimerPicker timerPicker = dialog.timerPicker;
					if(i <= 9){
						if(timerPicker.focusedPicker == null){
							timerPicker.focusedPicker = timerPicker.getInitialFocusPicker();
							timerPicker.focusedPicker.getEditText().requestFocus();
							timerPicker.focusedPicker.getEditText().setSelected(true);
							timerPicker.digitCount = 0;
						}
						Editable text = timerPicker.focusedPicker.getEditText().getEditableText();
						int maxValue = timerPicker.focusedPicker.getMaxValue();
						if(timerPicker.digitCount == 0){
							// The first digit in this field replaces its first two characters with
							// a single "0". Example: "15" then 3 gives "0", then "03".
							text.replace(0, 2, "0");
						}
						if(text.length() == 2){
							text.delete(0, 1);
						}
						text.append(String.valueOf(i));
						try{
							if(Integer.parseInt(text.toString()) > maxValue){
								text.replace(0, 2, String.valueOf(maxValue));
							}
						}
						catch(NumberFormatException e){}
						NumberPicker focused = timerPicker.focusedPicker;
						focused.updateCurrent(focused.current);
						if(++timerPicker.digitCount >= 2){
							NumberPicker current = timerPicker.focusedPicker;
							NumberPicker next;
							if(current.equals(timerPicker.hourPicker)){
								next = timerPicker.focusChangeDirection == rightToLeft ? timerPicker.secondPicker : timerPicker.minutePicker;
							}
							else if(current.equals(timerPicker.minutePicker)){
								next = timerPicker.focusChangeDirection == rightToLeft ? timerPicker.hourPicker : timerPicker.secondPicker;
							}
							else{
								next = timerPicker.focusChangeDirection == rightToLeft ? timerPicker.minutePicker : timerPicker.hourPicker;
							}
							// Here the move to the next field is made only by requesting focus on
							// its EditText.
							next.getEditText().requestFocus();
						}
					}
				}
				// Returns so that a digit press never reaches the CL and AC checks below.
				return;
			}
		}
		// CL sets only the focused field to "00" and resets digitCount, so the next digit starts
		// that field over. It does nothing when no field has focus.
		if(clearEntryButton.equals(view)){
			TimerCreatorDialog dialog = ((TimerCreatorDialog.KeyPadListener)keyListener).dialog;
			TimerPicker2 timerPicker2 = dialog.timerPicker2;
			if(timerPicker2 != null){
				net.simonvt.numberpicker.NumberPicker focused = timerPicker2.focusedPicker;
				if(focused != null){
					focused.getEditText().setText("00");
					focused.x(focused.d);
					timerPicker2.digitCount = 0;
					timerPicker2.focusedPicker.r();
				}
			}
			else{
				TimerPicker timerPicker = dialog.timerPicker;
				NumberPicker focused = timerPicker.focusedPicker;
				if(focused != null){
					focused.getEditText().setText("00");
					focused.updateCurrent(focused.current);
					timerPicker.digitCount = 0;
				}
			}
		}
		else if(clearAllButton.equals(view)){
			// AC goes to the active picker's resetValues, whichever picker variant the dialog
			// holds.
			TimerCreatorDialog dialog = ((TimerCreatorDialog.KeyPadListener)keyListener).dialog;
			TimerPicker2 timerPicker2 = dialog.timerPicker2;
			if(timerPicker2 != null){
				timerPicker2.resetValues();
			}
			else{
				dialog.timerPicker.resetValues();
			}
		}
	}
	
	/**
	 * Sets the text size of all keypad buttons.
	 */
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		// Updates all ten digit buttons and then the two clear buttons.
		for(int i=0; i<digitButtons.length; i++){
		    digitButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
		}
	    clearEntryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
	    clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
	}
	
	/**
	 * The listener must be a TimerCreatorDialog.KeyPadListener, or the cast in onClick fails on
	 * the first press.
	 */
	public void setKeyListener(NumberKeyPadListener numberKeyPadListener) {
		keyListener = numberKeyPadListener;
	}
}
