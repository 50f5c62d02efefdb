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
public class ViewIdentity extends AccountView
{
    private static final String     TAG = "ViewIdentity";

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

    private AccountEvents.FlowListener      m_handlerFlow;      // The listener in charge of the flow navigation events.
    private AccountEvents.BusinessListener  m_handlerBusiness;  // The listener in charge of capturing the business related events.

    private DoneEventHandler        m_handlerDone;

    /**
     * Class constructor from a XML resource file.
     *
     * @param context a context to wrap around.
     */
    public ViewIdentity( Context context )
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
    public ViewIdentity( Context context, AttributeSet attributeSet )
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
    public ViewIdentity( Context context, AttributeSet attributeSet, int defaultStyle )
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
        // Called by all three constructors, so the identity object and the handlers exist before
        // init registers them on the child views. The context kept here is later used for the
        // error strings and the input method service.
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
        // init must run once the layout is inflated and before the view is flipped in, because
        // refreshText, isValid and the handlers dereference the fields bound here. Tapping the
        // form background clears the errors through the listener set above.
        m_lblTitleGet     = (TextView)findViewById( R.id.label_starting_title_get );
        m_lblTitleStarted = (TextView)findViewById( R.id.label_starting_title_started );

        // Bind the page steps details.
        m_lblDetailsSetup   = (TextView)findViewById( R.id.label_starting_details_setup );
        m_lblDetailsEldano   = (TextView)findViewById( R.id.label_starting_details_eldano );
        m_lblDetailsAccount = (TextView)findViewById( R.id.label_starting_details_account );
        m_lblDetailsSteps   = (TextView)findViewById( R.id.label_starting_details_3steps );

        // Bind the edit texts fields with their associated handlers.
        m_txtFirstName  = (EditText)findViewById( R.id.text_firstname );
                          m_txtFirstName.setOnClickListener( m_handlerError );

        m_txtLastName   = (EditText)findViewById( R.id.text_lastname );
                          m_txtLastName.setOnClickListener( m_handlerError );

        m_txtPhoneNumber= (EditText)findViewById( R.id.text_phone_number );
                          // The formatter watches every text change, including the setText("") in
                          // clearContent.
                          m_txtPhoneNumber.addTextChangedListener( new PhoneNumberFormatter( m_txtPhoneNumber ) );
                          m_txtPhoneNumber.setOnClickListener( m_handlerError );

        m_txtPromo      = (EditText)findViewById( R.id.text_promocode );
                          // The promo field gets the Done handler but no error-clearing click
                          // handler. The other three fields clear all errors when tapped.
                          m_txtPromo.setOnEditorActionListener( m_handlerDone );

        // Bind back/next flow buttons.
        m_btnBack       = (ImageButton)findViewById( R.id.account_footer_button_back );
                          m_btnBack.setOnClickListener( m_handlerFooter );

        m_btnNext       = (ImageButton)findViewById( R.id.account_footer_button_next );
                          m_btnNext.setOnClickListener( m_handlerFooter );

        return( true );
    }

    /**
     * Refresh the texts and clear the errors whenever the view is flipped in.
     */
    @Override
    public void onAttachedToFlipper()
    {
        super.onAttachedToFlipper();
        // Titles, hints and errors are reset on every flip-in, so an error left from an earlier
        // visit is not shown again.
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
        m_txtPhoneNumber.setError( null );
        m_txtPromo      .setHint( R.string.account_identity_hint_promocode );
        m_txtPromo      .setError( null );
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

        // The do/while(false) block runs once. Each failed check breaks out with bResult still
        // false, so the identity is written only when every check passes.
        do
        {
            // Checks run in field order and stop at the first failure, so each call sets at most
            // one error and moves focus to that one field. Values are trimmed first: a name of
            // spaces only counts as empty, and "  Ann  " is measured as 3 characters.
            szValue = m_txtFirstName.getText().toString().trim();
            if(szValue.isEmpty())
            {
                Log.d( TAG, "The first name is empty.." );
                // isValid has visible side effects: it sets the error text and moves focus. Both
                // the Done key and the Next button call it.
                m_txtFirstName.setError( m_activityContext.getString( R.string.account_error_identity_firstname_empty ) );
                m_txtFirstName.requestFocus();
                break;
            }
            else if(szValue.length() > 64)
            {
                // The 64-character limit applies to the trimmed text: 64 characters pass, 65 fail.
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
                // Reached only when the trimmed phone text is not empty, so an empty field always
                // gets the "empty" error and never the "invalid" one.
                if(!FormatUtils.validatePhoneNumberField( m_txtPhoneNumber, true ))
                {
                    Log.d( TAG, "The provider phone number is invalid." );
                    m_txtPhoneNumber.setError( m_activityContext.getString( R.string.account_error_identity_phone_invalid ) );
                    m_txtPhoneNumber.requestFocus();
                    break;
                }
            }

            // Reached only when all checks pass. On a failure m_identityData keeps its previous
            // values, or the object created in createLayout before the first success. The promo
            // code has no check and may be stored as an empty string.
            szValue = m_txtPromo.getText().toString().trim();

            // ---------------------------------------------------------------
            // We made it: copy the inputs to the temp identity struct if all
            // checks are fine...
            // ---------------------------------------------------------------
            m_identityData.firstName   = m_txtFirstName.getText().toString().trim();
            m_identityData.lastName    = m_txtLastName.getText().toString().trim();
            // The stored number goes through phoneNumberToInternalFormat, so it can differ from
            // the text shown in the field.
            m_identityData.phoneNumber = FormatUtils.phoneNumberToInternalFormat( m_txtPhoneNumber.getText().toString().trim() );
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
        // Focus goes back to the first name field. m_identityData is not reset, so getIdentity
        // still returns the last validated values.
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
        // A null listener is accepted; the footer handler checks for it before calling.
        m_handlerFlow = listener;
    }

    /**
     * Implement the callback of the business events listener.
     * @param listener  The identity business step.
     */
    public void setOnBusinessEventListener(AccountEvents.BusinessListener listener)
    {
        m_handlerBusiness = listener;
    }

    /**
     * Return the temporary identity data.
     * @return the temporary identity data.
     */
    public AccountModel.Identity getIdentity()
    {
        // The same instance is returned on every call, not a copy. A later successful isValid
        // overwrites the fields a caller may already hold.
        return( m_identityData );
    }

    /**
     * Release all form objects.
     */
    public void destroy()
    {
        // After destroy, every method touching the fields or the context would dereference null.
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
        m_handlerBusiness   = null;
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
                // Only the Done action is handled. The keyboard is hidden only when the form is
                // valid; otherwise it stays up, with focus on the field isValid flagged. Done
                // notifies no listener; only the Next button does.
                case EditorInfo.IME_ACTION_DONE: if (isValid()){
                                                     InputMethodManager imm;

                                                     // The window token of the promo field identifies the
                                                     // window whose soft keyboard is hidden.
                                                     imm = (InputMethodManager)m_activityContext.getSystemService( Context.INPUT_METHOD_SERVICE );
                                                     imm.hideSoftInputFromWindow(m_txtPromo.getWindowToken(), 0);
                                                 }
                                                 else
                                                     Log.d( TAG, "The form has some invalid values..." );

                                                 break;

                default:                         break;
            }

            // Returning true reports every editor action as handled, including those the switch
            // ignores.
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
            // Registered on the form and on the name and phone fields. Any tap there clears all
            // field errors, not only the tapped field's.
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
            // The buttons are told apart by reference, so this handler reacts only to the two
            // footer buttons bound in init.
            if (view == m_btnBack)
            {
                // Back skips validation and clears the errors. Navigation happens only when a flow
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

                    // Next validates before notifying, so onIdentity always receives data that
                    // passed isValid. With no business listener set, the click only validates.
                    if (m_handlerBusiness != null)
                        m_handlerBusiness.onIdentity( getIdentity() );
                }
            }
        }
    }
}
