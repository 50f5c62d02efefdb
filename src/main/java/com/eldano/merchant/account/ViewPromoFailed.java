/*
 * A promo-failure screen with only back and next footer buttons and no content of its own. init
 * binds both buttons to one shared handler. Back calls the flow listener's onPrevious. Next calls
 * onPromo on the professional or business listener, chosen by accountType, always passing null in
 * place of promo data. Listeners that were never set are skipped silently.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.eldano.merchant.R;
import com.eldano.model.AccountType;

public class ViewPromoFailed extends AccountView
{
    private final static String TAG = "ViewPromo";

    /**
     * Business is the default; only Professional routes next to the pro listener, every other
     * value goes to the business listener.
     */
    private AccountType accountType = AccountType.Business;

    private ImageButton btnNext;
    private ImageButton btnBack;

    private FooterEventHandler footerHandler;
 
    private AccountEvents.FlowListener handlerFlow;
    private AccountEvents.ProListener handlerPro;
    private AccountEvents.BusinessListener handlerBusiness;

    public ViewPromoFailed (Context context)
    {
        super (context);
        createLayout (context);
    }

    public ViewPromoFailed (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        createLayout (context);
    }

    public ViewPromoFailed (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        createLayout (context);
    }

    private void createLayout (Context context)
    {
        footerHandler = new FooterEventHandler ();
    }

    /**
     * Both footer buttons get the same handler, which separates them by identity with btnBack.
     * Always returns true.
     */
    public boolean init (FragmentActivity activity)
    {
        btnBack = (ImageButton)findViewById (R.id.account_completion_footer_button_back);
        btnBack.setOnClickListener (footerHandler);
        btnNext  = (ImageButton)findViewById (R.id.account_completion_footer_button_next);
        btnNext.setOnClickListener (footerHandler);

        return (true);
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

    public void destroy ()
    {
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

    public void setAccountType (AccountType accountType) 
    { 
        this.accountType = accountType; 
    }

    class FooterEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            // Identity check: every click that is not on btnBack is treated as next.
            if (v == btnBack)
            {
                if (handlerFlow != null)
                    handlerFlow.onPrevious ();
            }
            else
            {
                switch (accountType)
                {
                    // Both branches pass null, so listeners receive no promo object from this
                    // screen.
                    case Professional:
                        if (handlerPro != null)
                            handlerPro.onPromo (null);
                        break;
                    case Business:
                    default:
                        if (handlerBusiness != null)
                            handlerBusiness.onPromo (null);
                        break;
                }
            }
        }
    }
}
