package com.eldano.merchant;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;

/**
 * Makes the host select spinner items as a device does: Robolectric's own shadow calls the
 * selection listener at once inside setSelection(int), a device calls it after the next layout.
 * Registered in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAbsSpinner {

	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(final int position) {
		this.spinner.setSelection(position, false);
	}
}
