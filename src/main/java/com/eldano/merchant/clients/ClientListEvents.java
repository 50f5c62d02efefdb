package com.eldano.merchant.clients;

import com.eldano.model.Client;

import java.util.ArrayList;

public class ClientListEvents {


    /**
     * Callbacks from ClientListAdapter. checkedClients is the adapter's live list.
     */
    public interface FragmentListener {

        /**
         * Called when the user clicked on a list entry.
         * @param client Client touched by the user.
         */
        public void onClientClicked(Client client);

        public void onClientLongClicked(Client client);

        public void onClientCheckedListChanged(ArrayList<Client> checkedClients);

    }

}
