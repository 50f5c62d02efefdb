/*
 * Shows a searchable list of every client from the app's ClientProvider inside an AlertDialog and
 * reports the one the user taps. Each text change in the search box runs the adapter's
 * ClientListFilter. A row click reaches this fragment through ClientListEvents.FragmentListener,
 * which passes the client to the DialogListener and dismisses the dialog. The adapter is built
 * without a profile, so no checkboxes appear and the checked-list callbacks have nothing to do.
 */
package com.eldano.merchant.clients;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eldano.dal.ClientProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Client;

import java.util.ArrayList;

public class ClientSelectionDialog extends DialogFragment implements ClientListEvents.FragmentListener {

    /*** Nested types ***/
    public interface DialogListener {

        /**
         * Called when the user selected a client.
         * @param client Client selected.
         */
        public void onClientSelected(Client client);

    }


    class ClientFilterTextChanged implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Filters with the full current text on every change. The filter runs asynchronously, so
         * the list updates shortly after each keystroke.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            listAdapterClients.getFilter().filter(s);
        }

    }

    // == Private members =================
    private ClientProvider clientProvider;

    private RelativeLayout mainLayout;
    private EditText txtClients;
    private ListView listViewClients;
    private ClientListAdapter listAdapterClients;

    /**
     * Optional; when it is null, tapping a client only dismisses the dialog.
     */
    private DialogListener dialogListener;

    // == Constants =======================
    private static final String TAG = "ClientSelectionDialog";

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        EldanoApp app = (EldanoApp)getActivity().getApplication();
        clientProvider = app.getDataProvider().getClient();

        mainLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.client_selection_dialog, null);

        txtClients = (EditText)mainLayout.findViewById(R.id.client_edit_find);
        txtClients.addTextChangedListener(new ClientFilterTextChanged());

        listViewClients = (ListView)mainLayout.findViewById(R.id.client_list);
        // No profile is passed, so the rows show no checkboxes and clients can only be tapped.
        listAdapterClients = new ClientListAdapter((EldanoApp)getActivity().getApplication(), getActivity().getApplicationContext(), clientProvider.getClients());
        listViewClients.setAdapter(listAdapterClients);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listViewClients.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Needed so that row clicks reach onClientClicked; setViewListener rejects null.
        listAdapterClients.setViewListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.client_list_dialog_title);
        builder.setView(mainLayout);

        return builder.create();
    }

    @Override
    public void onClientClicked(Client client) {
        if (dialogListener != null)
            dialogListener.onClientSelected(client);

        // Dismisses after the listener call, so the listener runs while the dialog is still
        // attached.
        dismiss();
    }

    @Override
    public void onClientLongClicked(Client client) {

    }

    @Override
    public void onClientCheckedListChanged(ArrayList<Client> checkedClients) {

    }

    public void setDialogListener(DialogListener l) {
        dialogListener = l;
    }

}
