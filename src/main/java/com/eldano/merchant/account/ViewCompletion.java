/*
 * Shows the outcome of an account-creation request and routes the footer buttons to the listener
 * for the current account type. init binds the labels and buttons and resets the success flag.
 * onAttachedToFlipper then shows a waiting title and message until update replaces them with
 * success or failure text. update also records the result, which the next button passes to the
 * Pro, Business or Staff listener chosen by viewState, while the back button goes to the flow
 * listener. init must run before onAttachedToFlipper or update, since both use the views it finds.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldano.dal.AppointmentProvider;
import com.eldano.merchant.R;

/**
 * Shows the result of the account creation.
 */
public class ViewCompletion extends AccountView {
    private static final String TAG = "ViewCompletion";

    /**
     * Picks which completion listener the next button notifies; the field starts as Business
     * unless setViewState changes it.
     */
    public enum ViewState {
        Professional,
        Business,
        Staff
    }

    private TextView lblTitle;
    private TextView lblMessage;
    private TextView lblThankYou;
    private ImageButton btnBack;
    private ImageButton btnNext;

    private FooterEventHandler footerHandler;
    private AccountEvents.FlowListener handlerFlow;
    private AccountEvents.ProListener handlerPro;
    private AccountEvents.BusinessListener handlerBusiness;
    private AccountEvents.StaffListener handlerStaff;

    /**
     * Kept from the constructor so update can turn a failure reason code into message text.
     */
    private Context appContext;

    /**
     * init sets this to false and update overwrites it; the completion listeners receive this
     * value, so a next press before update reports false.
     */
    private boolean succeeded;

    private ViewState viewState = ViewState.Business;

    /* Constructors... */

    public ViewCompletion(Context context) {
        super(context);
        createLayout(context);
    }

    public ViewCompletion(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }

    public ViewCompletion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(context);
    }

    /* Helper methods... */

    private void createLayout(Context context) {
        footerHandler = new FooterEventHandler();
        appContext = context;
    }


    public boolean init(FragmentActivity activity) {

        succeeded = false;

        lblTitle = (TextView) findViewById(R.id.completion_label_title);
        lblMessage = (TextView) findViewById(R.id.completion_label_message);
        lblThankYou = (TextView) findViewById(R.id.completion_label_thankyou);

        btnBack = (ImageButton) findViewById(R.id.account_completion_footer_button_back);
        btnBack.setOnClickListener(footerHandler);

        btnNext = (ImageButton) findViewById(R.id.account_completion_footer_button_next);
        btnNext.setOnClickListener(footerHandler);

        return true;
    }


    @Override
    public void onAttachedToFlipper() {
        super.onAttachedToFlipper();

        lblTitle.setText(R.string.account_completion_wait_title);
        lblMessage.setText(R.string.common_please_wait);
        lblThankYou.setText("");
    }


    /**
     * success decides the whole set of texts. On success the back button is hidden, leaving only
     * next. On failure, result chooses between the duplicate message and a translated reason, and
     * reason is read only in that branch.
     */
    public void update(boolean success, int result, int reason) {
        if (success) {
            lblTitle.setText(R.string.account_completion_success_title);
            lblMessage.setText(R.string.account_completion_success_message);
            lblThankYou.setText(R.string.account_completion_success_thankyou);
            btnBack.setVisibility(View.GONE);
        } else {
            lblTitle.setText(R.string.account_completion_fail_title);
            // A result of -7 gets its own fixed message string; any other failed result, for
            // example result 0 with some reason code, takes its text from
            // AppointmentProvider.translateReasonErrorCode.
            if (result == -7) {
                lblMessage.setText(R.string.account_completion_fail_duplicate);

            } else {
                lblMessage.setText(AppointmentProvider.translateReasonErrorCode(appContext, reason));
            }
            lblThankYou.setText(R.string.account_completion_fail_greetings);
        }

        succeeded = success;
    }

    public void setOnFlowEventListener(AccountEvents.FlowListener h) {
        handlerFlow = h;
    }

    public void setOnStaffEventListener(AccountEvents.StaffListener h) {
        handlerStaff = h;
    }

    public void setOnProEventListener(AccountEvents.ProListener h) {
        handlerPro = h;
    }

    public void setOnBusinessEventListener(AccountEvents.BusinessListener h) {
        handlerBusiness = h;
    }

    public void setViewState (ViewState state){
        viewState = state;
    }

    public ViewState getViewState (){
        return viewState;
    }

    public void destroy(){
        appContext = null;

        // After this, getViewState returns null.
        viewState = null;

        lblTitle = null;
        lblMessage = null;
        lblThankYou = null;
        btnBack = null;
        btnNext = null;

        footerHandler = null;
        handlerFlow = null;
        handlerStaff = null;
        handlerPro = null;
        handlerBusiness = null;
    }



    class FooterEventHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // init attaches this listener only to the back and next buttons, so every other click
            // that reaches here comes from next.
            if (v == btnBack) {
                if (null != handlerFlow) {
                    handlerFlow.onPrevious();
                }
            } else {
                if (null != handlerBusiness) {
                    // The recorded success flag is forwarded unchanged to whichever listener the
                    // state selects.
                    switch (viewState){
                        case Professional:
                            if (null != handlerPro) {
                                handlerPro.onComplete(succeeded);
                            }
                            break;
                        case Business:
                            if (null != handlerBusiness) {
                                handlerBusiness.onComplete(succeeded);
                            }
                            break;
                        // The default branch covers Staff, the only enum value not matched above.
                        default:
                            if (null != handlerStaff) {
                                handlerStaff.onComplete(succeeded);
                            }
                            break;
                    }

                }
            }
        }
    }

}
