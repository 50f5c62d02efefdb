/*
 * Shows one bill in a flipper-hosted read-only details view and lets the user pay it through the
 * PayPal SDK. The bill and view state come from the fragment arguments on first creation or from
 * the saved instance state afterwards, and are handed to the view in onActivityCreated. Paying
 * starts PaymentActivity for a result and starts PayPalService alongside it; onActivityResult
 * stores and verifies the confirmation, then stops the service. While the fragment is resumed it
 * listens to the bill provider, and completed operations refresh the view, hide the progress
 * spinner and show a toast.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.BillProvider;
import com.eldano.dal.BillProviderEvents;
import com.eldano.merchant.billing.BillEvents;
import com.eldano.merchant.billing.BillView;
import com.eldano.merchant.billing.ViewDetailsRo;
import com.eldano.model.Bill;
import com.eldano.model.BillResult;
import com.eldano.ui.EldanoFlipper;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;

public class BillFragment extends SherlockFragment implements
		BillEvents.ViewListener, BillProviderEvents.OperationListener {
	/**
	 * Log tag used by every Log call in this fragment.
	 */
	private static final String TAG = "BillFragment";

	/**
	 * Request code that ties the PaymentActivity launched by pay() to its result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * Optional receiver of the finish request from processMenuEventHome; when it is null, pressing
	 * home outside the Pay state does nothing.
	 */
	private BillFragmentListener fragmentListener;

	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	private BillProvider billProvider;

	private View mainLayout;

	// The Bill views
	private EldanoFlipper flipperMain;
	private ViewDetailsRo viewDetailsRo;
	/**
	 * Starts as DetailsRo and is replaced from the arguments or saved state in onActivityCreated,
	 * so those bundles must carry a "viewState" entry.
	 */
	private ViewState viewState;
	/**
	 * Looked up from the menu on each onCreateOptionsMenu call and not inflated here, so the menu
	 * must already contain item_pay.
	 */
	private MenuItem menuItemPay;

	/**
	 * The bill being shown and paid; its billId filters provider callbacks and keys stored
	 * payments.
	 */
	private Bill currentBill;
	/**
	 * Built in onCreate from the app configuration and passed to PayPalService each time pay()
	 * starts it.
	 */
	private PayPalConfiguration paypalConfig;

	public BillFragment() {
		// Required empty public constructor
		this.viewState = ViewState.DetailsRo;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must be a EldanoActivity; any other activity fails this cast on attach.
		this.activity = (EldanoActivity) activity;
		this.eldanoApp = (EldanoApp) this.activity.getApplication();
		this.billProvider = this.eldanoApp.getDataProvider().getBill();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final EldanoApp eldanoApp = (EldanoApp) this.getActivity()
				.getApplication();
		final EldanoConfig config = eldanoApp.getConfig();

		// The environment and client id both come from EldanoConfig, so switching PayPal
		// environments needs no change here.
		this.paypalConfig = new PayPalConfiguration()
				.environment(config.getPaypalEnvironment())
				.clientId(config.getPaypalClientId());
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the View for this fragment
		this.mainLayout = inflater.inflate(R.layout.bill_activity, container,
				false);

		this.flipperMain = (EldanoFlipper) this.mainLayout
				.findViewById(R.id.bill_flipper_main);
		this.flipperMain.setInAnimation(this.activity.getApplicationContext(),
				R.anim.slide_right_in);
		this.flipperMain.setOutAnimation(
				this.activity.getApplicationContext(), R.anim.slide_right_out);

		this.viewDetailsRo = (ViewDetailsRo) this.mainLayout
				.findViewById(R.id.view_bill);
		// init runs before the listener is set, and the view is bound to a bill later, in
		// onActivityCreated, once the state has been restored.
		this.viewDetailsRo.init(this);
		this.viewDetailsRo.setViewListener(this);
		this.viewDetailsRo.enableGAScreenTracking("Billing - Details View");

		return this.mainLayout;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore the state from the savedInstanceState parameters if the
		// fragment is being recreated.
		if (savedInstanceState != null) {
			this.viewState = (ViewState) savedInstanceState
					.getSerializable("viewState");
			this.currentBill = (Bill) savedInstanceState.getParcelable("Bill");
		} else {
			// On first creation the arguments are required; a missing "Bill" entry becomes an
			// empty Bill so later code can read its fields.
			final Bundle args = this.getArguments();
			this.viewState = (ViewState) args.getSerializable("viewState");
			this.currentBill = args.getParcelable("Bill");
			if (this.currentBill == null) {
				this.currentBill = new Bill();
			}
		}

		// Binding the bill before initView means the first view shown already displays the
		// restored or supplied bill.
		final BillView startingView = this.getViewFromState(this.viewState);
		startingView.setBill(this.currentBill);
		this.flipperMain.initView(startingView);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;
		switch (item.getItemId()) {
		case R.id.item_pay:
			// This action will pay for this bill
			pay(this.currentBill);
			break;
		case android.R.id.home:
			// The user asked to go back to the previous page
			this.processMenuEventHome();
			break;
		default:
			eventConsumed = false;
			break;
		}
		return eventConsumed;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menuItemPay = menu.findItem(R.id.item_pay);
		// The pay item is shown only for a status 0 bill with a non-zero total; for example status
		// 0 with total 0 hides it, and any other status hides it whatever the total.
		switch (this.currentBill.status) {
		case 0:
			if (this.currentBill.total == 0) {
				this.menuItemPay.setVisible(false);
			} else {
				this.menuItemPay.setVisible(true);
			}
			break;
		default:
			this.menuItemPay.setVisible(false);
			break;
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		// Do nothing, but keep the method override so that it is clearly
		// documented that we don't care about them.
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same keys that onActivityCreated reads back on recreation.
		outState.putSerializable("viewState", this.viewState);
		outState.putParcelable("Bill", this.currentBill);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.getViewFromState(this.viewState).sendGAScreenEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so operation results that arrive while
		// paused are not delivered to this fragment.
		this.billProvider.registerBillListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.billProvider.unregisterBillListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.mainLayout = null;
		this.flipperMain = null;
		if (this.viewDetailsRo != null) {

			this.viewDetailsRo.destroy();
			this.viewDetailsRo = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.activity = null;
		this.eldanoApp = null;
		this.billProvider = null;
		this.currentBill = null;
		this.viewState = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
		this.eldanoApp = null;
		this.billProvider = null;
	}

	public void onBillListChanged(ArrayList<Bill> billList) {
		// Not used by this fragment
	}

	/**
	 * Drops a result that has no bill or is about a different billId; otherwise it picks the toast
	 * text from resultType, refreshes the view for a successful Insert or for an Update in
	 * DetailsRo, and turns the spinner off.
	 */
	public void onBillOperationComplete(BillResult result) {
		if (result.bill == null) {
			Log.e(TAG,
					"onBillOperationComplete: The result has an empty Bill, there is something wrong.");
			return;
		}

		if (result.bill.billId != this.currentBill.billId) {
			// Just in case, check if it is the right bill!
			Log.w(TAG,
					"onBillOperationComplete: We've received data about another Bill, which is weird... but ok.");
			return;
		}

		String toastMsg;
		switch (result.resultType) {
		case Success:
			toastMsg = this.getString(R.string.bill_toast_operation_success);
			break;
		default:
			// ResultType.Failure or any other reason that we don't know about
			// just do the same thing and show a warning.
			toastMsg = this.getString(R.string.bill_toast_operation_failure);
			break;
		}

		// Do something specific according to the result and type of operation
		switch (result.operationType) {
		case Insert:
			if (result.resultType == BillResult.ResultType.Success) {
				this.onViewStateChanged(ViewState.DetailsRo);
			}
			break;
		case Update:
			switch (this.viewState) {
			case DetailsRo:
				this.onViewStateChanged(ViewState.DetailsRo);
				break;
			default:
				break;
			}
			break;
		default:
			// Do nothing.
			break;
		}

		// Always turns the activity spinner off once a matching result arrives, whichever
		// operation it was.
		this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);

		if (result.resultType == BillResult.ResultType.Failure) {
			this.eldanoApp.toastFailure(toastMsg, Toast.LENGTH_LONG);
		} else {
			this.eldanoApp.toastSuccess(toastMsg, Toast.LENGTH_LONG);
		}
	}

	/**
	 * The amount is scaled to two decimals with half-up rounding, so a fractional total such as
	 * 12.345 becomes 12.35 and 7 becomes 7.00; the currency is fixed to CAD and the bill name is
	 * the item description.
	 */
	public void pay(Bill targetBill) {
		// create the paypalPayment
		final PayPalPayment eldanoPayment = new PayPalPayment(BigDecimal.valueOf(
				targetBill.total).setScale(2, RoundingMode.HALF_UP), "CAD", targetBill.name, "sale");

		// Create the payment intent
		final Intent intent = new Intent(this.activity.getApplicationContext(),
				PaymentActivity.class);
		intent.putExtra("com.paypal.android.sdk.payment", eldanoPayment);

		// The payment screen is launched first and the service second; the service is stopped only
		// when the matching result comes back in onActivityResult.
		this.startActivityForResult(intent, REQUEST_CODE_PAYMENT);

		// starting the paypal service
		final Intent intent_service = new Intent(
				this.activity.getApplicationContext(), PayPalService.class);
		intent_service.putExtra("com.paypal.android.sdk.paypalConfiguration",
				this.paypalConfig);
		this.activity.startService(intent_service);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result code for the payment request reaches the stopService call below, so a
		// cancelled payment also ends the service.
		if (requestCode == REQUEST_CODE_PAYMENT) {

			if (resultCode == Activity.RESULT_OK) {
				final PaymentConfirmation confirm = data
						.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				// The payment is stored before it is verified, so a confirmation that fails
				// verification is still recorded against currentBill.billId; only the toast
				// differs.
				if (confirm != null) {

					// store the payment
					this.billProvider.storePayment(this.currentBill.billId,
							confirm.toJSONObject());

					// Validate payment (extra check)
					if (this.billProvider.verifyPayment(confirm.toJSONObject())) {
						this.eldanoApp.toastSuccess(
								this.getString(R.string.bill_payment_received),
								Toast.LENGTH_LONG);
					} else {
						this.eldanoApp
								.toastFailure(
										this.getString(R.string.bill_payment_validation_ko),
										Toast.LENGTH_LONG);
					}
				}
			}

			// stop the service
			this.activity.stopService(new Intent(this.eldanoApp
					.getApplicationContext(), PayPalService.class));
		}

		// Logged for every request code, including the payment request after its handling above.
		if (resultCode != Activity.RESULT_OK) {
			// If something bad occurred during this. We still get here.
			Log.e(TAG, "onActivityResult: The intent [" + requestCode
					+ "] didn't succeed.");
		}
	}

	/**
	 * Invalidating the options menu makes onCreateOptionsMenu re-evaluate the pay item for the
	 * current bill.
	 */
	public void onViewStateChanged(ViewState viewState) {
		this.viewState = viewState;
		this.getSherlockActivity().supportInvalidateOptionsMenu();

		BillView nextView;
		// DetailsRo moves the flipper forward, Pay moves it back and any other state is set
		// directly; in every case the chosen view is then bound to currentBill.
		switch (viewState) {
		case DetailsRo:
			nextView = this.getViewFromState(viewState);
			this.flipperMain.nextView(nextView);
			break;
		case Pay:
			nextView = this.getViewFromState(ViewState.Pay);
			this.flipperMain.previousView(nextView);
			break;
		default:
			nextView = this.getViewFromState(viewState);
			this.flipperMain.setView(nextView);
			break;
		}

		nextView.setBill(this.currentBill);

		this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
	}

	public void processMenuEventHome() {
		// From Pay, home returns to DetailsRo; from any other state it asks the listener to close
		// the fragment.
		switch (this.viewState) {
		case Pay:
			this.processMenuEventHistoryDone();
			this.onViewStateChanged(ViewState.DetailsRo);
			break;
		default:
			if (this.fragmentListener != null) {
				this.fragmentListener.onBillFragmentRequestFinish();
			}
			break;
		}
	}

	private void processMenuEventHistoryDone() {
		// TODO: Implement me
	}

	public void setBill(Bill bill) {
		this.currentBill = bill;
	}

	public void setViewState(ViewState viewState) {
		this.viewState = viewState;
	}

	public ViewState getViewState() {
		return this.viewState;
	}

	/**
	 * Get the view related to the given ViewState
	 */
	private BillView getViewFromState(ViewState viewState) {
		BillView targetView;
		// Only DetailsRo has its own view; any other state, Pay included, logs an error and
		// returns viewDetailsRo.
		switch (viewState) {
		case DetailsRo:
			targetView = this.viewDetailsRo;
			break;
		default:
			Log.e(TAG,
					"getViewFromState: Unknown state... Falling back to viewDetailsRo.");
			targetView = this.viewDetailsRo;
			break;
		}

		return targetView;
	}

	public BillFragmentListener getFragmentListener() {
		return fragmentListener;
	}

	public void setFragmentListener(BillFragmentListener fragmentListener) {
		this.fragmentListener = fragmentListener;
	}

	/**
	 * Interface that defines the events provided by the fragment
	 */
	public interface BillFragmentListener {
		void onBillFragmentRequestFinish();
	}

	/**
	 * The different states within the bill view
	 */
	public enum ViewState {
		DetailsRo(0), Pay(1);

		/**
		 * Filled once when the class loads, keyed by each constant's value, so key 0 maps to
		 * DetailsRo and key 1 to Pay.
		 */
		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();
		static {
			for (ViewState e : EnumSet.allOf(ViewState.class)) {
				lookup.put(e.getValue(), e);
			}
		}

		private int value;

		private ViewState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
