/*
 * Four number pickers holding the two value/unit pairs of a Timer2.TimeSpan. The first value
 * ranges from 1 to 60, the second from 0 to 60. Each unit picker shows one of three names from a
 * localized array that is cached statically across instances and reloaded when the locale changes.
 * Unit picker positions equal TimeSpan.TimeUnit ordinals, and setParams and the getters convert
 * between the two.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.multitimerfree.R;

public class ExtensionTimePicker extends FrameLayout{
	/**
	 * Shared by all instances; cleared whenever a picker is built under a different locale.
	 */
	public static String[] unitNames;
	public static Locale unitLocale;
	public NumberPicker valuePicker1;
	public NumberPicker unitPicker1;
	public NumberPicker valuePicker2;
	public NumberPicker unitPicker2;

	public ExtensionTimePicker(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)new ContextThemeWrapper(context, R.style.CustomDialogTheme1).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Locale locale = context.getResources().getConfiguration().locale;
		// For example, building a picker after the device switches from English to German drops
		// the cached names, so the German array is loaded next.
		if (unitLocale == null || !locale.equals(unitLocale)) {
			unitNames = null;
			unitLocale = locale;
		}
		
		if (unitNames == null) {
			Resources res = context.getResources();
			unitNames = res.getStringArray(R.array.ext_unit);
		}
		inflater.inflate(R.layout.ext_time_selecor2, this);
		valuePicker1 = (NumberPicker)findViewById(R.id.ext_time_value1);
		// The start value begins at 1, so the first part of a span is never zero.
		valuePicker1.setMinValue(1);
		valuePicker1.setMaxValue(60);
		
		unitPicker1 = (NumberPicker)findViewById(R.id.ext_time_unit1);
		unitPicker1.setMinValue(0);
		// Positions 0 to 2 are used directly as TimeUnit ordinals, so the enum and the ext_unit
		// array must list at least three units in the same order.
		unitPicker1.setMaxValue(2);
		unitPicker1.setDisplayedValues(unitNames);
		
		valuePicker2 = (NumberPicker)findViewById(R.id.ext_time_value2);
		// Unlike the first value, the end value may be 0.
		valuePicker2.setMinValue(0);
		valuePicker2.setMaxValue(60);
		
		unitPicker2 = (NumberPicker)findViewById(R.id.ext_time_unit2);
		unitPicker2.setMinValue(0);
		unitPicker2.setMaxValue(2);
		unitPicker2.setDisplayedValues(unitNames);
	}
	
	public String getUnitName(Timer2.TimeSpan.TimeUnit unit) {
		if (unitNames == null) {
			Resources res = getContext().getResources();
			unitNames = res.getStringArray(R.array.ext_unit);
		}
		// The unit's ordinal is used as the array index, so the array order must follow TimeUnit's
		// declaration order.
		return unitNames[unit.ordinal()];
	}

	public Timer2.TimeSpan getExtensionTime() {
		return new Timer2.TimeSpan(
			getExtentionUnit1(), getExtentionValue1(),
			getExtentionUnit2(), getExtentionValue2()
		);
	}
	
	public Timer2.TimeSpan.TimeUnit getExtentionUnit1() {
		// Picker position 1, for example, maps to TimeUnit.values()[1].
		return Timer2.TimeSpan.TimeUnit.values()[unitPicker1.getValue()];
	}
	
	public Timer2.TimeSpan.TimeUnit getExtentionUnit2() {
		return Timer2.TimeSpan.TimeUnit.values()[unitPicker2.getValue()];
	}
	
	public int getExtentionValue1() {
		return valuePicker1.getValue();
	}
	
	public int getExtentionValue2() {
		return valuePicker2.getValue();
	}
	
	public void setParams(Timer2.TimeSpan time) {
		// Each value is written before its unit, mapping enum units back to picker positions by
		// ordinal.
		valuePicker1.setValue(time.startValue);
		unitPicker1.setValue(time.startUnit.ordinal());
		valuePicker2.setValue(time.endValue);
		unitPicker2.setValue(time.endUnit.ordinal());
	}
}
