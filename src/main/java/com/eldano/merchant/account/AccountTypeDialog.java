/*
 * Shows a dialog with three account-type choices and a help entry, and reports the chosen type to
 * a listener. onCreateDialog tags each choice with its AccountType and gives all four entries the
 * same click handler, which reads the tag back. A choice forwards its type to the DialogListener,
 * while the untagged help entry opens contextual help. The listener is read at click time, so
 * setDialogListener can be called before or after the dialog is shown.
 */
package com.eldano.merchant.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.eldano.dal.HelpProvider;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.R;
import com.eldano.model.AccountType;

public class AccountTypeDialog
extends DialogFragment
{
    ///
    /// Constants
    ///
    public static final String INTENT_SELECTION = "selection";


    ///
    /// Members
    ///
    private LinearLayout mainLayout;
    private LinearLayout proLayout;
    private LinearLayout businessLayout;
    private LinearLayout staffLayout;
    private LinearLayout helpLayout;
    private AccountTypeListener selectListener;
    private DialogListener dialogListener;


    ///
    /// Inherited methods
    ///
    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // Retrieve layouts
        mainLayout = (LinearLayout) getActivity().getLayoutInflater().inflate (R.layout.account_type_dialog, null);

        // One handler serves every entry and tells them apart only through each view's tag.
        selectListener = new AccountTypeListener();

        // Set the corresponding listener for each layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from Honeycomb on, hence the version check and the NewApi
            // suppression.
            mainLayout.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
        }

        // Professional
        proLayout = (LinearLayout) mainLayout.findViewById (R.id.account_type_pro);
        proLayout.setTag (AccountType.Professional);
        proLayout.setOnClickListener (selectListener);

        // Business
        businessLayout = (LinearLayout) mainLayout.findViewById (R.id.account_type_business);
        businessLayout.setTag (AccountType.Business);
        businessLayout.setOnClickListener (selectListener);

        // Staff
        staffLayout = (LinearLayout) mainLayout.findViewById (R.id.account_type_staff);
        staffLayout.setTag (AccountType.Staff);
        staffLayout.setOnClickListener (selectListener);

        // Help
        helpLayout = (LinearLayout) mainLayout.findViewById (R.id.account_type_help);
        // Help gets no tag, so getTag returns null for it, which is how the handler picks the help
        // branch.
        helpLayout.setOnClickListener (selectListener);

        // Build the main dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
        builder.setView (mainLayout);

        return builder.create();
    }


    ///
    /// Public methods
    ///
    public void setDialogListener (DialogListener listener)
    {
        // Passing null is allowed; choices are then ignored, though help still opens.
        dialogListener = listener;
    }


    ///
    /// Classes
    ///
    class AccountTypeListener
    implements View.OnClickListener
    {
        @Override
        public void onClick (View view)
        {
            // The three choices carry AccountType tags and help carries none, so the cast yields a
            // type or null for each of the four views.
            AccountType type = (AccountType) view.getTag();
            if (type == null) {
                // Special event for the help button.
                HelpActivity.startContextualHelpActivityWithoutSession (getActivity(), HelpProvider.ContextualHelp.Register);
            }
            else {
                if (dialogListener != null) {
                    dialogListener.onAccountTypeSelected (type);
                }
            }
        }
    }


    public interface DialogListener
    {
        public void onAccountTypeSelected (AccountType type);
    }
}
