/*
 * Shows one promotional offer (name, price, optional fees, duration and description) and turns
 * footer taps into account-flow events. The model must be supplied with setPromoData, and init
 * must bind the labels, before update fills them. A single footer handler serves both buttons.
 * Back goes to the flow listener's onPrevious. Next goes to the professional or business
 * listener's onPromo, chosen by accountType and passed the promo data held at tap time.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.AccountType;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;

public class ViewPromo extends AccountView
{
    private final static String TAG = "ViewPromo";

    /**
     * Selects which listener the next button notifies; any type other than Professional, including
     * this Business default, goes to the business listener.
     */
    private AccountType accountType = AccountType.Business;

    private TextView lblName;
    private TextView lblPrice;
    private TextView lblDescription;
    private TextView lblDuration;
    private TextView lblDurationTitle;
    private TextView lblFees;
    private TextView lblFeesTitle;
    
    private ImageButton btnNext;
    private ImageButton btnBack;

    /**
     * One instance is attached to both footer buttons and tells them apart by comparing the
     * clicked view with btnBack.
     */
    private FooterEventHandler footerHandler;
    
    /**
     * Must be set before update runs, otherwise update throws IllegalArgumentException; it is also
     * what the next button forwards.
     */
    private AccountModel.Promo promoData;

    private AccountEvents.FlowListener handlerFlow;
    private AccountEvents.ProListener handlerPro;
    private AccountEvents.BusinessListener handlerBusiness;

    public ViewPromo (Context context)
    {
        super (context);
        createLayout (context);
    }

    public ViewPromo (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        createLayout (context);
    }

    public ViewPromo (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        createLayout (context);
    }

    /**
     * Only the click handler is created here; the child views are looked up by id later, in init.
     */
    private void createLayout (Context context)
    {
        footerHandler = new FooterEventHandler ();
    }

    /**
     * Binds the labels and footer buttons by id and wires both buttons to the shared handler;
     * update writes to these labels, so this must run first. Always returns true.
     */
    public boolean init (FragmentActivity activity)
    {
        lblName = (TextView)findViewById (R.id.promo_text_name);
        lblPrice = (TextView)findViewById (R.id.promo_text_price);
        lblFeesTitle = (TextView)findViewById (R.id.promo_text_fees_title);
        lblFees = (TextView)findViewById (R.id.promo_text_fees);
        lblDurationTitle = (TextView)findViewById (R.id.promo_text_duration_title);
        lblDuration = (TextView)findViewById (R.id.promo_text_duration);
        lblDescription = (TextView)findViewById (R.id.promo_text_description);
        
        btnBack = (ImageButton)findViewById (R.id.account_completion_footer_button_back);
        btnBack.setOnClickListener (footerHandler);
        btnNext  = (ImageButton)findViewById (R.id.account_completion_footer_button_next);
        btnNext.setOnClickListener (footerHandler);

        return (true);
    }

    public void update ()
    {
        if (promoData == null)
            throw new IllegalArgumentException ("Must have set promo data in order to update.");

        lblName.setText (promoData.name);

        String price;
        // An exact zero price shows the free string instead of a currency amount, e.g. 0.0 shows
        // the free text while 4.99 goes through the currency format.
        if (promoData.price == 0.0f)
            price = getResources ().getString (R.string.common_price_free);
        else
        {
            NumberFormat priceFormat = FormatUtils.getCurrencyFormat ();
            price = priceFormat.format (promoData.price);
        }

        lblPrice.setText (price);

        // Fee title and value are hidden together at zero and shown otherwise; visibility is set
        // both ways so a repeated update with other data restores the row.
        if (promoData.fees == 0.0f)
        {
            lblFees.setVisibility (View.GONE);
            lblFeesTitle.setVisibility (View.GONE);
        }
        else
        {
            NumberFormat priceFormat = FormatUtils.getCurrencyFormat ();
            String fees = priceFormat.format (promoData.fees);    
            lblFees.setVisibility (View.VISIBLE);
            lblFeesTitle.setVisibility (View.VISIBLE);
            lblFees.setText (fees);
        }

        // The duration row is keyed on price, not on duration, so a free promo hides it whatever
        // its duration.
        if (promoData.price == 0.0f)
        {
            lblDuration.setVisibility (View.GONE);
            lblDurationTitle.setVisibility (View.GONE);
        }
        else
        {
            String durationTxt;
            // Only exactly 1 takes the singular unit: duration 1 gives "1 " plus the day string,
            // 30 gives "30 " plus the days string.
            if (promoData.duration == 1)
                durationTxt = getResources ().getString (R.string.common_metrics_day);
            else
                durationTxt = getResources ().getString (R.string.common_metrics_days);

            String duration = promoData.duration + " " + durationTxt;
            lblDuration.setVisibility (View.VISIBLE);
            lblDurationTitle.setVisibility (View.VISIBLE);
            lblDuration.setText (duration);
        }
 
        lblDescription.setText (promoData.description);
    }

    public void setOnFlowEventListener (AccountEvents.FlowListener listener)
    {
        this.handlerFlow = listener;
    }

    public void setOnBusinessEventListener (AccountEvents.BusinessListener listener)
    {
        this.handlerBusiness = listener;
    }

    public void setOnProEventListener (AccountEvents.ProListener listener)
    {
        this.handlerPro = listener;
    }

    public void setPromoData (AccountModel.Promo data)
    {
        this.promoData = data;
    }

    public AccountModel.Promo getPromoData ()
    {
        return (this.promoData);
    }

    /**
     * Drops the view, handler and listener references; update after this would hit the nulled
     * labels.
     */
    public void destroy ()
    {
        lblName = null;
        lblDescription = null;
        lblPrice = null;
        lblDuration = null;
        lblFees = null;
        
        btnBack = null;
        btnNext  = null;

        footerHandler = null;

        handlerFlow = null;
        handlerPro = null;
        handlerBusiness = null;
    }

    public AccountType getAccountType ()
    {
        return (accountType);
    }

    /**
     * Takes effect on the next tap, since the handler reads accountType at click time.
     */
    public void setAccountType (AccountType accountType) 
    { 
        this.accountType = accountType; 
    }

    class FooterEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            // Only the back button goes to the flow listener; any other view this handler is
            // attached to, here btnNext, counts as next. A missing listener means the tap is
            // ignored.
            if (v == btnBack)
            {
                if (handlerFlow != null)
                    handlerFlow.onPrevious ();
            }
            else
            {
                switch (accountType)
                {
                    // getPromoData is read at click time, so calling setPromoData after init
                    // changes what is forwarded.
                    case Professional:
                        if (handlerPro != null)
                            handlerPro.onPromo (getPromoData ());
                        break;
                    case Business:
                    default:
                        if (handlerBusiness != null)
                            handlerBusiness.onPromo (getPromoData ());
                        break;
                }
            }
        }
    }
}
