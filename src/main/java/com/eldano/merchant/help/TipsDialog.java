/*
 * Shows a single tip for one screen: a main text, either plain or HTML, plus up to three optional
 * HTML choice lines, with "got it" and "later" buttons. The caller must call setMode, and may call
 * the text setters, before the dialog is first created. These values are saved to the bundle so
 * the dialog can be rebuilt after recreation. "Got it" stores a per-user flag chosen by the mode,
 * notifies the listener and dismisses. "Later" only dismisses.
 */
package com.eldano.merchant.help;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.UserPersistence;
import com.eldano.model.Profile;

public class TipsDialog extends DialogFragment {
	
	public static final String INTENT_SELECTION = "selection";
	
	/**
	 * Each constant selects which displayed-tip flag GotItListener sets. Business has no case of
	 * its own and falls to the default branch.
	 */
	public enum Mode {
		StaffNew,
		StaffSchedule,
		CalendarEnter,
		ServiceNew,
		AppointmentNew,
		Business,
		BusinessSchedule,
		Client,
		Alert
	}
	
	/**
	 * A null choice hides its row. A non-null choice is always rendered as HTML.
	 */
	private String choice01, choice02, choice03;
	
	/**
	 * If both are set, main wins and mainHtml is ignored.
	 */
	private String main, mainHtml;
	
	private Mode dialogMode = null;
	
	private TextView txtMain, txtChoice01, txtChoice02, txtChoice03;
	
	private LinearLayout mainLayout;
	
	private DialogListener dialogListener;

    @SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On first creation the fields hold whatever the setters stored, and a missing mode fails
		// at once. On recreation all fields are reloaded from the bundle, under the same keys that
		// onSaveInstanceState writes.
		if (savedInstanceState == null) {
	        if (dialogMode == null) {
	        	throw new IllegalArgumentException("A tip must have a display mode.");
	        }
		}
		else {
			dialogMode = (Mode) savedInstanceState.getSerializable("mode");
			main = savedInstanceState.getString("main");
			mainHtml = savedInstanceState.getString("mainHtml");
			choice01 = savedInstanceState.getString("choice01");
			choice02 = savedInstanceState.getString("choice02");
			choice03 = savedInstanceState.getString("choice03");
		}
		
        // Inflated with no parent, because the AlertDialog built below hosts the layout through
        // setView.
        mainLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.help_tips_dialog, null);
        txtMain = (TextView) mainLayout.findViewById(R.id.tips_text_main);
        
        // Precedence: plain text, then HTML, otherwise the main text view is removed from the
        // layout with GONE.
        if (main != null) {
        	txtMain.setVisibility(View.VISIBLE);
        	txtMain.setText(main);
        }
        else if (mainHtml != null) {
        	txtMain.setVisibility(View.VISIBLE);
        	
        	// HtmlImageGetter turns img tags in the tip HTML into drawables. The same getter is
        	// used for every choice.
        	@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(mainHtml, new HtmlImageGetter(), null);
        	txtMain.setText(html);
        }
        else {
        	txtMain.setVisibility(View.GONE);
        }
        
        txtChoice01 = (TextView) mainLayout.findViewById(R.id.tips_choice_01);	
        if (choice01 == null) {
        	txtChoice01.setVisibility(View.GONE);
        }
        else {
        	txtChoice01.setVisibility(View.VISIBLE);
        	
        	@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(choice01, new HtmlImageGetter(), null);
        	txtChoice01.setText(html);
        }
        
        txtChoice02 = (TextView) mainLayout.findViewById(R.id.tips_choice_02);	
        if (choice02 == null) {
        	txtChoice02.setVisibility(View.GONE);
        }
        else {
        	txtChoice02.setVisibility(View.VISIBLE);
        	
        	@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(choice02, new HtmlImageGetter(), null);
        	txtChoice02.setText(html);
        }
        
        txtChoice03 = (TextView) mainLayout.findViewById(R.id.tips_choice_03);	
        if (choice03 == null) {
        	txtChoice03.setVisibility(View.GONE);
        }
        else {
        	txtChoice03.setVisibility(View.VISIBLE);
        	
        	@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(choice03, new HtmlImageGetter(), null);
        	txtChoice03.setText(html);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tips_dialog_title);
        builder.setView(mainLayout);
        // Only the positive button records the tip as seen. The negative button closes the dialog
        // without recording anything.
        builder.setPositiveButton(R.string.tips_dialog_button_gotit, new GotItListener());
        builder.setNegativeButton(R.string.tips_dialog_button_later, new LaterListener());
        return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must stay in step with the reads in onCreateDialog, or a recreated dialog
		// loses its content or mode.
		outState.putSerializable("mode", dialogMode);
		outState.putString("main", main);
		outState.putString("mainHtml", mainHtml);
		outState.putString("choice01", choice01);
		outState.putString("choice02", choice02);
		outState.putString("choice03", choice03);
	}
	
	public void setDialogListener(DialogListener listener) {
		dialogListener = listener;
	}
	
	public void setMode(Mode mode) {
		dialogMode = mode;
	}
	
	/**
	 * All text setters ignore null, so a value that has been set cannot be cleared through them.
	 */
	public void setTextMain(String text) {
		if (text != null) {
			main = text;
		}
	}
	
	public void setHtmlMain(String text) {
		if (text != null) {
			mainHtml = text;
		}
	}
	
	public void setTextFirstChoice(String text) {
		if (text != null) {
			choice01 = text;
		}
	}
	
	public void setTextSecondChoice(String text) {
		if (text != null) {
			choice02 = text;
		}
	}
	
	public void setTextThirdChoice(String text) {
		if (text != null) {
			choice03 = text;
		}
	}
	
	/**
	 * Called after the flag is stored and before the dialog is dismissed.
	 */
	public interface DialogListener {
		void onGotIt();
	}
	
	/**
	 * Marks the tip of the current mode as displayed for the signed-in user.
	 */
	class GotItListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The flag is stored per user, keyed by the user id from the current session's
			// profile.
			EldanoApp app = (EldanoApp) getActivity().getApplication();
			Profile p = app.getSession().getProfile();
			UserPersistence user = app.getUserPersistence(p.userId);
			
			switch (dialogMode) {
				case StaffNew:
					user.setTipDisplayedStaffNew(true);
					break;
				case StaffSchedule:
					user.setTipDisplayedStaffSchedule(true);
					break;
				case CalendarEnter:
					user.setTipDisplayedCalendar(true);
					break;
				case ServiceNew:
					user.setTipDisplayedServiceNew(true);
					break;
				case AppointmentNew:
					user.setTipDisplayedAppointmentNew(true);
					break;
				case BusinessSchedule:
					user.setTipDisplayedBusinessSchedule(true);					
					break;
				case Client:
					user.setTipDisplayedClient(true);
					break;
				case Alert:
					user.setTipDisplayedAlerts(true);
					break;
				// Only Business reaches this branch, since every other constant has its own case.
				default:
					user.setTipDisplayedBusiness(true);
			}
			
			if (dialogListener != null) {
				dialogListener.onGotIt();
			}
			
			dismiss();
		}
		
	}
	
	class LaterListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the dialog without storing any flag.
			dismiss();
		}
		
	}
	
	/**
	 * Resolves the image names used in the tip HTML to drawables.
	 */
	private class HtmlImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			int id;
			// Only these two names are recognized. Any other source returns null and gets no
			// drawable.
			if (source.equals("user_b")) {
				id = R.drawable.user_b;
			}
			else if (source.equals("plus_b")){
				id = R.drawable.plus_b;
			}
			else {
				return null;
			}

			@SuppressWarnings("deprecation")
			Drawable drawable = getResources().getDrawable(id);
			// HTML image spans draw the drawable inside its bounds, so they are set here to the
			// drawable's intrinsic size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
		
	}
	
}
