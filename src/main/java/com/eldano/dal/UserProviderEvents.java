package com.eldano.dal;

import com.eldano.model.UserResult;

public class UserProviderEvents {

    /**
     * Receives UserProvider results, one call per finished request, on the provider's handler
     * thread.
     */
    public interface OperationListener {

        /**
         * The listener will be called when a requested operation has finished,
         * providing all the necessary information to process the response.
         * 
         * @param ur
         *            The complete result of the operation
         */
        void onUserOperationComplete(UserResult ur);
    }

}
