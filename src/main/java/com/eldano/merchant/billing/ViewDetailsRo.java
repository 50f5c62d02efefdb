package com.eldano.merchant.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldano.merchant.BillFragment;
import com.eldano.merchant.R;
import com.eldano.model.Bill;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;

/**
 * Read-only bill details view. Every view field is bound in init, so init has to run before
 * setBill, because updateUiFromBill dereferences those fields.
 */
public class ViewDetailsRo extends BillView {

	private static final String TAG = "ViewDetailsDisable";
	/** The application's context */
	private Context           appContext;

	/** The fragment in charge of this view */
	private BillFragment      billFragment;

	/** The bill associated to this view */
	private Bill              currentBill;

	/* Interface state */
	private TextView          details;
	private TextView          terms;
	private TextView          period;
	private TextView          status;
	private TextView          total;
	private TextView          name;
	private Button            btnPay;

	public ViewDetailsRo(Context context) {
		super(context);
		createLayout(context);
	}

	public ViewDetailsRo(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewDetailsRo(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createLayout(context);
	}

	/**
	 * Object's initialization shared by all the constructors.
	 */
	@SuppressLint("NewApi")
	private void createLayout(Context context) {
		// The context is kept for string lookups in updateUiFromBill. destroy clears it.
		appContext = context;

		/**
		 * As of Android API 11 the view is rendered into a software layer.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layer on API 11 and up. The version check keeps setLayerType off releases
			// where the method does not exist.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Finds the view references and sets the event handlers as necessary.
	 * 
	 * @param fragment
	 *            The {@link BillFragment} associated with this view.
	 */
	public boolean init(BillFragment fragment) {
		// Save the fragment reference in the view
		this.billFragment = fragment;

		/* Bill summary */
		name = (TextView) findViewById(R.id.bill_details_label_name);
		total = (TextView) findViewById(R.id.bill_details_label_total);
		status = (TextView) findViewById(R.id.bill_details_label_status);
		btnPay = (Button) findViewById(R.id.bill_details_btn_pay);
		// The listener reads currentBill when clicked, so it pays whichever bill was set last, not
		// the one current at init.
		btnPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				billFragment.pay(currentBill);
			}
		});

		/* Period */
		period = (TextView) findViewById(R.id.bill_details_label_period);

		/* Terms fee */
		terms = (TextView) findViewById(R.id.bill_details_label_terms);

		/* Details - Paragraph */
		details = (TextView) findViewById(R.id.bill_details_label_details);

		// Always returns true.
		return true;
	}

	/**
	 * Sets the Bill which this view will reference.
	 * 
	 * @param bill The bill from which the UI will read.
	 */
	@Override
	public void setBill(Bill bill) {
		currentBill = bill;
		// The UI is refreshed at once. A null bill is only logged, and whatever was shown before
		// stays on screen.
		updateUiFromBill();
	}

	/**
	 * Updates the Ui elements based on the Bill's data.
	 */
	private void updateUiFromBill() {
		if(currentBill == null) {
			Log.e(TAG, "The bill associated to the view is null; can't updated the Ui.");
		} else {
			// Bill name
			String price;
			name.setText(currentBill.name);

			// Bill total
			if(currentBill.total == 0) {
				price = appContext.getString(R.string.common_price_free);
			} else {
				NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
				price = priceFormat.format(currentBill.total);
			}
			total.setText(price);

			// Current Status
			/*
			 *	0 Unpaid
			 *	1 Paid submitted
			 *	2 Paid
			 *	3 No cap
			 */
			switch (currentBill.status) {
				case 0:
	
					// An unpaid bill with a zero total is shown as paid and hides the pay button.
					// Only unpaid bills with a non-zero total show it.
					if(currentBill.total == 0) {
						status.setText(appContext.getString(R.string.user_bill_list_status_paid));
						status.setTextColor(Color.parseColor("#6B8E23"));
						btnPay.setVisibility(View.GONE);
					} else {
						status.setText(appContext.getString(R.string.user_bill_list_status_topay));
						status.setTextColor(Color.parseColor("#FF0000"));
						btnPay.setVisibility(View.VISIBLE);
					}

					break;
				case 1:
					status.setText(appContext.getString(R.string.user_bill_list_status_paid_submitted));
					status.setTextColor(Color.parseColor("#6B8E23"));
					btnPay.setVisibility(View.GONE);
					break;
				case 2:
					status.setText(appContext.getString(R.string.user_bill_list_status_paid));
					status.setTextColor(Color.parseColor("#6B8E23"));
					btnPay.setVisibility(View.GONE);
					break;
				case 3:
					status.setText(appContext.getString(R.string.user_bill_list_status_nocap));
					status.setTextColor(Color.parseColor("#6B8E23"));
					btnPay.setVisibility(View.GONE);
					break;
				// Any other status code shows the unavailable text and hides the pay button. The
				// text colour is not changed here.
				default:
					status.setText(appContext.getString(R.string.common_text_unavailable));
					btnPay.setVisibility(View.GONE);
			}

			// Billing period
			String start = FormatUtils.getDateFormatLongDate().format(currentBill.dstart);
			String end = FormatUtils.getDateFormatLongDate().format(currentBill.dend);
			String desc = String.format(appContext.getString(R.string.user_bill_list_period_display), 
					start, 
					end
			);
			period.setText(desc);

			// Terms description
			float taxes = (float) (currentBill.tax1 + currentBill.tax2);
			// The service price is the total minus both taxes, e.g. total 115, tax1 5, tax2 10
			// gives 100. The result is held as a float.
			float servicePrice = (float) (currentBill.total - taxes);

			// The zero test uses the total, not servicePrice, so a zero-total bill prints "free"
			// whatever its tax fields hold.
			if(currentBill.total == 0) {
				price = appContext.getString(R.string.common_price_free);
			} else {
				NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
				price = priceFormat.format(servicePrice);
			}

			String termDescription = String.format(
					appContext.getString(R.string.bill_option_details_label_terms_description),
					price,
					currentBill.terms
			);
			terms.setText(termDescription);

			// Bill details
			details.setText(Html.fromHtml(currentBill.details));
		}
	}

	/**
	 * Expunge the current view from memory.
	 */
	public void destroy() {
		// Drops the references so this view no longer holds the context, fragment, bill or bound
		// text views.
		appContext = null;
		currentBill = null;
		billFragment = null;

		name = null;
		details = null;
		status = null;
		period = null;
		terms = null;
		total = null;
	}
}
