/*
 * NumberPicker over the constellations string array. Its range of 0 to length minus one lets
 * getConstellation index the array directly with getValue, and wrapping is off so the wheel stops
 * at both ends.
 */
package com.priteno.qingqing.find.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.priteno.qingqing.R;

public class ConstellationPicker extends NumberPicker {
	private final String[] constellations;

	public ConstellationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		constellations = context.getResources().getStringArray(R.array.constellations);
		setMinValue(0);
		setMaxValue(constellations.length - 1);
		setDisplayedValues(constellations);
		setWrapSelectorWheel(false);
	}

	public String getConstellation() {
		return constellations[getValue()];
	}
}
