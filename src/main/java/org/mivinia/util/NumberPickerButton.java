/*
 * Clears the repeat flag of its NumberPicker when the button is released. A release is a touch or
 * trackball UP or CANCEL, or an Enter or DPAD-center key-up. setNumberPicker must be called before
 * any such event.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import org.mivinia.multitimerfree.R;

/**
 * An ImageButton used as the increment or decrement button of a NumberPicker;
 * releasing it stops the picker's repeated change.
 */
public class NumberPickerButton extends ImageButton {

    public NumberPicker picker;

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberPicker(NumberPicker picker) {
        this.picker = picker;
    }

    /**
     * The button's view id picks the flag: increment clears incrementing and decrement clears
     * decrementing. Any other id leaves the picker untouched.
     */
    public final void stopRepeat(){
	    if(R.id.increment == this.getId()){
	        picker.incrementing = false;
	    }
	    else if (R.id.decrement == this.getId()){
	        picker.decrementing = false;
	    }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            	stopRepeat();
        }
        // The flag is cleared first, and the normal button handling then still runs through super.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // CANCEL is checked as well as UP, so the repeat also stops when the gesture is taken away
        // before release.
        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
        	stopRepeat();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
        	stopRepeat();
        }
        return super.onTrackballEvent(event);
    }
}
