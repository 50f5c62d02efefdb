package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.PhoneNumberFormatter;

/**
 * The signup flow step collecting the identity details:
 *
 * first name, last name, phone number and promo code.
 *
 */
public class ViewIdentityPro extends AccountView
{
    private static final String     TAG = "ViewIdentityPro";

    private Context                 m_activityContext = null;   // The hosted Context from the main activity.
    private AccountModel.Identity   m_identityData;             // The corresponding data object, once filled by the user.

    private TextView                m_lblTitleLets;             // Page title: first line.
    private TextView                m_lblTitleGet;              // Page title: second line.
    private TextView                m_lblTitleStarted;          // Page title: third line.

    private TextView                m_lblDetailsSetup;          // Page description: first line.
    private TextView                m_lblDetailsEldano;          // Page description: second line.
    private TextView                m_lblDetailsAccount;        // Page description: third line.
    private TextView                m_lblDetailsSteps;          // Page description: fourth line.

    private EditText                m_txtFirstName;             // Edit field: first name.
    private EditText                m_txtLastName;              // Edit field: last name.
    private EditText                m_txtPhoneNumber;           // Edit field: phone number.
    private EditText                m_txtPromo;                 // Edit field: promo code.

    private ImageButton             m_btnBack;                  // The flow element to go back to the previous step.
    private ImageButton             m_btnNext;                  // The flow element to go to the next view.

    private ErrorHandler            m_handlerError;             // Input errors handler: clear the pending errors on interraction if any.
    private FooterEventHandler      m_handlerFooter;            // The handler for the 'Back' and 'Next' actions.

    private AccountEvents.FlowListener  m_handlerFlow;          // The listener in charge of the flow navigation events.
    private AccountEvents.ProListener   m_handlerPro;           // The listener in charge of capturing the pro related events.

    private DoneEventHandler        m_handlerDone;

    /**
     * Class constructor from a XML resource file.
     *
     * @param context a context to wrap around.
     */
    public ViewIdentityPro( Context context )
    {
        super( context );
        createLayout( context );
    }

    /**
     * Class constructor from a XML resource file.
     *
     * @param context       a context to wrap around.
     * @param attributeSet  a set of object attributes.
     */
    public ViewIdentityPro( Context context, AttributeSet attributeSet )
    {
        super( context, attributeSet );
        createLayout( context );
    }

    /**
     * Class constructor from a XML resource file.
     *
     * @param context           a context to wrap around.
     * @param attributeSet      a set of object attributes.
     * @param defaultStyle      a default set of attributes.
     */
    public ViewIdentityPro( Context context, AttributeSet attributeSet, int defaultStyle )
    {
        super( context, attributeSet, defaultStyle );
        createLayout( context );
    }

    /**
     * Create the data object and the event handlers.
     *
     * @param context   the hosting context.
     */
    private void createLayout( Context context )
    {
        // Called by every constructor, so the identity object and the three handlers exist before
        // init attaches them to the child views. The stored context supplies the error strings and
        // the input method service.
        m_activityContext   = context;
        m_identityData      = new AccountModel.Identity();
        m_handlerError      = new ErrorHandler();
        m_handlerDone       = new DoneEventHandler();
        m_handlerFooter     = new FooterEventHandler();
    }

    /**
     * Initialize the form fields.
     *
     * @param activity  The parent's activity.
     * @return          True on successful initialization.
     */
    public boolean init( FragmentActivity activity )
    {
        // Global events handler.
        this.setOnClickListener( m_handlerError );

        // Bind the page titles.
        m_lblTitleLets    = (TextView)findViewById( R.id.label_starting_title_lets );
        // Call init after the layout is inflated and before the view is flipped in, because
        // refreshText, isValid and the handlers all dereference these fields. The listener set
        // above makes a tap on the form background clear the errors.
        m_lblTitleGet     = (TextView)findViewById( R.id.label_starting_title_get );
        m_lblTitleStarted = (TextView)findViewById( R.id.label_starting_title_started );

        // Bind the page steps details.
        m_lblDetailsSetup   = (TextView)findViewById( R.id.label_starting_details_setup );
        m_lblDetailsEldano   = (TextView)findViewById( R.id.label_starting_details_eldano );
        m_lblDetailsAccount = (TextView)findViewById( R.id.label_starting_details_account );
        m_lblDetailsSteps   = (TextView)findViewById( R.id.label_starting_details_3steps );

        // Bind the edit texts fields with their associated handlers.
        m_txtFirstName  = (EditText)findViewById( R.id.text_firstname );
        m_txtFirstName.  setOnClickListener( m_handlerError );

        m_txtLastName   = (EditText)findViewById( R.id.text_lastname );
        m_txtLastName.  setOnClickListener( m_handlerError );

        m_txtPhoneNumber= (EditText)findViewById( R.id.text_phone_number );
        // The formatter sees every text change, including the setText("") in clearContent.
        m_txtPhoneNumber.addTextChangedListener( new PhoneNumberFormatter( m_txtPhoneNumber ) );
        m_txtPhoneNumber.setOnClickListener( m_handlerError );

        m_txtPromo      = (EditText)findViewById( R.id.text_promocode );
        // The promo field gets the Done handler only. The name and phone fields clear all errors
        // when tapped.
        m_txtPromo.     setOnEditorActionListener( m_handlerDone );

        // Bind back/next flow buttons.
        m_btnBack       = (ImageButton)findViewById( R.id.account_footer_button_back );
        m_btnBack.       setOnClickListener( m_handlerFooter );

        m_btnNext       = (ImageButton)findViewById( R.id.account_footer_button_next );
        m_btnNext.       setOnClickListener( m_handlerFooter );

        return( true );
    }

    /**
     * Refresh the texts and clear the errors whenever the view is flipped in.
     */
    @Override
    public void onAttachedToFlipper()
    {
        super.onAttachedToFlipper();
        // Each flip-in reloads titles and hints and clears errors, so an error from an earlier
        // visit does not reappear.
        refreshText();
    }

    /**
     * Reload the labels and hints from the resources and clear the field errors.
     */
    private void refreshText()
    {
        // Refresh page titles.
        m_lblTitleLets   .setText( R.string.account_identity_starting_title_lets );
        m_lblTitleGet    .setText( R.string.account_identity_starting_title_get );
        m_lblTitleStarted.setText( R.string.account_identity_starting_title_started );

        // Refresh page details.
        m_lblDetailsSetup  .setText( R.string.account_identity_starting_details_setup );
        m_lblDetailsEldano  .setText( R.string.account_identity_starting_details_eldano );
        m_lblDetailsAccount.setText( R.string.account_identity_starting_details_account );
        m_lblDetailsSteps  .setText( R.string.account_identity_starting_details_3steps );

        m_txtFirstName  .setHint( R.string.account_identity_hint_firstname );
        m_txtFirstName  .setError( null );
        m_txtLastName   .setHint( R.string.account_identity_hint_lastname );
        m_txtLastName   .setError( null );
        m_txtPhoneNumber.setHint( R.string.account_identity_hint_phonenumber );
        m_txtPhoneNumber.setError(null);
        m_txtPromo      .setHint(R.string.account_identity_hint_promocode);
        m_txtPromo      .setError(null);
    }

    /**
     * Verify if the data provided by the user are valid and not empty.
     *
     * @return true if valid, false otherwise.
     */
    @Override
    public boolean isValid()
    {
        boolean bResult = false;
        String  szValue;

        // The do/while(false) block runs a single time. A failed check breaks out with bResult
        // still false, and the identity fields are written only after all checks pass.
        do
        {
            // Fields are checked in order and the first failure ends the call, so only one field
            // shows an error and takes focus. Trimming comes first: blanks alone count as empty,
            // and "  Ann  " counts as 3 characters.
            szValue = m_txtFirstName.getText().toString().trim();
            if(szValue.isEmpty())
            {
                Log.d( TAG, "The first name is empty.." );
                // Validation changes the screen: it sets the error text and requests focus. Both
                // the Done key and the Next button call it.
                m_txtFirstName.setError( m_activityContext.getString( R.string.account_error_identity_firstname_empty ) );
                m_txtFirstName.requestFocus();
                break;
            }
            else if(szValue.length() > 64)
            {
                // The limit applies after trimming: 64 characters are accepted, 65 are rejected.
                Log.d( TAG, "txtFirstName length is bigger than 64 char..." );
                m_txtFirstName.setError( m_activityContext.getString( R.string.account_error_text_toolong_64 ) );
                m_txtFirstName.requestFocus();
                break;
            }

            szValue = m_txtLastName.getText().toString().trim();
            if (szValue.isEmpty())
            {
                Log.d( TAG, "The last name is empty.." );
                m_txtLastName.setError( m_activityContext.getString( R.string.account_error_identity_lastname_empty ) );
                m_txtLastName.requestFocus();
                break;
            }
            else if(szValue.length() > 64)
            {
                Log.d( TAG, "txtLastName length is bigger than 64 char..." );
                m_txtLastName.setError( m_activityContext.getString( R.string.account_error_text_toolong_64 ) );
                m_txtLastName.requestFocus();
                break;
            }

            szValue = m_txtPhoneNumber.getText().toString().trim();
            if (szValue.isEmpty())
            {
                Log.d( TAG, "The phone number is empty.." );
                m_txtPhoneNumber.setError( m_activityContext.getString( R.string.account_error_identity_phone_empty ) );
                m_txtPhoneNumber.requestFocus();
                break;
            }
            else
            {
                // This check runs only for non-empty trimmed text, so a blank field reports the
                // "empty" error, never the "invalid" one.
                if(false == FormatUtils.validatePhoneNumberField( m_txtPhoneNumber, true ))
                {
                    Log.d( TAG, "The provider phone number is invalid." );
                    m_txtPhoneNumber.setError( m_activityContext.getString( R.string.account_error_identity_phone_invalid ) );
                    m_txtPhoneNumber.requestFocus();
                    break;
                }
            }

            // Reached only when every check passed. After a failure m_identityData holds its
            // earlier values, or the object created in createLayout if no call has succeeded yet.
            // The promo code is never checked and can be stored empty.
            szValue = m_txtPromo.getText().toString().trim();

            // ---------------------------------------------------------------
            // We made it: copy the inputs to the temp identity struct if all
            // checks are fine...
            // ---------------------------------------------------------------
            m_identityData.firstName   = m_txtFirstName.getText().toString().trim();
            m_identityData.lastName    = m_txtLastName.getText().toString().trim();
            // The number is saved through phoneNumberToInternalFormat, so the stored value can
            // differ from what the field displays.
            m_identityData.phoneNumber = FormatUtils.phoneNumberToInternalFormat(m_txtPhoneNumber.getText().toString().trim());
            m_identityData.promoCode   = m_txtPromo.getText().toString().trim();

            bResult = true;
        } while(false);

        return( bResult );
    }

    /**
     * Clear the form content.
     */
    public void clearContent()
    {
        // Clear all fields.
        m_txtFirstName.setText( "" );
        // Focus returns to the first name field. m_identityData is left as is, so getIdentity
        // keeps returning the last validated values.
        m_txtFirstName.requestFocus();
        m_txtFirstName.setError( null );

        m_txtLastName.setText( "" );
        m_txtLastName.setError( null );

        m_txtPhoneNumber.setText( "" );
        m_txtPhoneNumber.setError( null );

        m_txtPromo.setText( "" );
        m_txtPromo.setError( null );
    }

    /**
     * Clear the current errors if any.
     *
     */
    private void clearErrors()
    {
        m_txtFirstName  .setError( null );
        m_txtLastName   .setError( null );
        m_txtPhoneNumber.setError( null );
        m_txtPromo      .setError( null );
    }

    /**
     * Implement the callback of the flow events listener.
     * @param listener  The identity flow step.
     */
    public void setOnFlowEventListener(AccountEvents.FlowListener listener)
    {
        // Null is accepted; the footer handler checks before calling.
        m_handlerFlow = listener;
    }

    /**
     * Implement the callback of the pro events listener.
     * @param listener  The identity pro step.
     */
    public void setOnProEventListener(AccountEvents.ProListener listener)
    {
        m_handlerPro = listener;
    }

    /**
     * Return the temporary identity data.
     * @return the temporary identity data.
     */
    public AccountModel.Identity getIdentity()
    {
        // Every call returns the same instance rather than a copy. A later successful isValid
        // overwrites values a caller may still hold.
        return( m_identityData );
    }

    /**
     * Release all form objects.
     */
    public void destroy()
    {
        // Once destroyed, any method touching the fields or the context would dereference null.
        // The view must not be initialised, shown or validated again.
        m_activityContext = null;
        m_identityData    = null;

        m_lblTitleLets    = null;
        m_lblTitleGet     = null;
        m_lblTitleStarted = null;

        m_lblDetailsSetup   = null;
        m_lblDetailsEldano   = null;
        m_lblDetailsAccount = null;
        m_lblDetailsSteps   = null;

        m_txtFirstName      = null;
        m_txtLastName       = null;
        m_txtPhoneNumber    = null;
        m_txtPromo          = null;

        m_btnBack           = null;
        m_btnNext           = null;

        m_handlerError      = null;
        m_handlerDone       = null;
        m_handlerFooter     = null;

        m_handlerFlow       = null;
        m_handlerPro        = null;
    }

    /**
     * Handle the keyboard 'Done' action: validate the form and hide the soft keyboard when valid.
     */
    class DoneEventHandler implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
        {
            boolean b = true;

            switch(actionId)
            {
                // Only the Done action is handled. A valid form hides the keyboard; an invalid one
                // leaves it up, with focus on the failing field. No listener is notified here;
                // only the Next button does that.
                case EditorInfo.IME_ACTION_DONE: if (isValid()){
                    InputMethodManager imm;

                    // The window token of the promo field names the window whose soft keyboard is
                    // closed.
                    imm = (InputMethodManager)m_activityContext.getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow(m_txtPromo.getWindowToken(), 0);
                }
                else
                    Log.d( TAG, "The form has some invalid values..." );

                    break;

                default:
                    break;
            }

            // Returning true marks every editor action as handled, even those the switch skips.
            return( b );
        }
    }

    /**
     * Handle the UI events.
     */
    class ErrorHandler implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // Attached to the form and to the name and phone fields. A tap there clears every
            // field error, not just that field's.
            clearErrors();
        }
    }

    /**
     * Handle the footer UI events.
     */
    class FooterEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // The buttons are matched by reference, so only the two footer buttons bound in init
            // trigger an action.
            if (view == m_btnBack)
            {
                // Back does not validate; it clears the errors. It moves back only when a flow
                // listener is set.
                clearErrors();

                if (m_handlerFlow != null)
                    m_handlerFlow.onPrevious();
            }
            else if (view == m_btnNext)
            {
                if (!isValid())
                    Log.d( TAG, "FooterEventHandler:onClick - Invalid data into form..." );
                else
                {
                    clearErrors();

                    // Next validates first, so onIdentity only ever receives data that passed
                    // isValid. Without a pro listener, the click only validates.
                    if (m_handlerPro != null)
                        m_handlerPro.onIdentity( getIdentity() );
                }
            }
        }
    }
}
