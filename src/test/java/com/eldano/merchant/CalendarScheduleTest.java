/*
 * Drives the app from sign-in to the business schedule screen, inspects the ScheduleCanvas week
 * grid by recording its drawText calls, and exercises the work-hour picker dialog. The recursive
 * canvas() helper searches the window's view tree for the grid. AppDriver waits poll until the
 * schedule data has loaded and the grid is laid out, because the test cannot proceed before either
 * has happened.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldano.merchant.calendar.ScheduleCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The week grid of opening hours (ScheduleCanvas) and its work-hour picker, as the business
 * schedule screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarScheduleTest {

	/** The shown ScheduleCanvas under a view, laid out, or null. */
	private static ScheduleCanvas canvas(final View view) {
		// Only a shown, laid-out canvas counts, so a grid still at zero width is skipped and the
		// caller's wait keeps polling until it can be drawn.
		if (view instanceof ScheduleCanvas && view.isShown() && view.getWidth() > 0) {
			return (ScheduleCanvas) view;
		}
		// The search is depth-first over children in order; for a view that is not a group, the
		// instanceof guard ends the loop at once, and the first match wins.
		for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup) view).getChildCount(); i++) {
			final ScheduleCanvas found = canvas(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void hoursReadAmUpToElevenAndThePickerArrowsWorkEachTime() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		calendar.findViewById(R.id.item_business).performClick();
		final BusinessActivity business = (BusinessActivity) AppDriver.follow();
		final View hours = business.findViewById(R.id.business_option_schedule);
		final String loading = business.getString(R.string.common_loading);
		// The schedule row shows the loading text until its data arrives; tapping it earlier would
		// open the schedule without hours.
		AppDriver.waitFor(() -> !loading.equals(((TextView) hours.findViewById(R.id.business_main_info)).getText().toString()), 5000);
		hours.performClick();
		AppDriver.waitFor(() -> canvas(business.getWindow().getDecorView()) != null, 5000);
		final ScheduleCanvas grid = canvas(business.getWindow().getDecorView());

		// The hour strip: 11 reads AM and 12 reads PM, centred under the hour in the strip's grey.
		final List<String> texts = new ArrayList<String>();
		final List<Paint> paints = new ArrayList<Paint>();
		final List<Float> xs = new ArrayList<Float>();
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
				paints.add(paint);
				// One x is kept per text so that positions can be compared: a centre-aligned paint
				// keeps x, and any other alignment shifts it by half the measured text width.
				xs.add(x - (paint.getTextAlign() == Paint.Align.CENTER ? 0 : paint.measureText(text) / 2));
			}
		});
		// Texts are recorded in draw order, so entries 22 to 25 are the hour 11, its AM, the hour
		// 12 and its PM. Entry 23 is the paint used for AM, and the 1 px tolerance allows for
		// rounding between the hour's position and the suffix's position.
		assertEquals("11 AM 12 PM", String.join(" ", texts.subList(22, 26)));
		assertEquals(Color.parseColor("#FF333333"), paints.get(23).getColor());
		assertTrue(paints.get(23).isAntiAlias());
		assertEquals(xs.get(22), xs.get(23), 1f);

		// A work-hour picker cancelled once still moves through the days when shown again.
		CalendarViewsTest.tapMenu(business, R.id.item_add_timeblock);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the cancelled dialog's dismissal run before the second tap opens a new picker.
		AppDriver.waitFor(() -> true, 0);
		CalendarViewsTest.tapMenu(business, R.id.item_add_timeblock);
		final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		final String[] days = business.getResources().getStringArray(R.array.schedule_dow);
		// A fresh picker starts at the second entry of the weekday array, and the next arrow moves
		// it one entry on, even after an earlier picker was cancelled.
		assertEquals(days[1], ((TextView) picker.findViewById(R.id.schedule_dow)).getText().toString());
		picker.findViewById(R.id.schedule_dow_next).performClick();
		assertEquals(days[2], ((TextView) picker.findViewById(R.id.schedule_dow)).getText().toString());
	}
}
