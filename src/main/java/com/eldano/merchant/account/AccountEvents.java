/*
 * Declares the callback interfaces that account screens use to report progress. One covers sign-in
 * and password recovery, and one each covers business, professional and staff sign-up. Each step
 * hands over the matching AccountModel part, and each sign-up interface starts with onBegin and
 * ends with onComplete carrying a success flag.
 */
package com.eldano.merchant.account;

import com.eldano.model.Profile;

/**
 * Class regrouping events to process in a list of fragment callbacks.
 *
 */
public class AccountEvents
{
    ///
    /// Classes definition
    ///

    public interface FlowListener
    {
        public void onBegin();
        public void onProfileSelected(Profile selectedProfile);
        public void onSignIn(AccountModel.User user);
        public void onForgotPassword();
        /**
         * Both recovery steps pass the same Recovery type, whose fields hold the email, code, new
         * password and mode together.
         */
        public void onPasswordRequested(AccountModel.Recovery recovery);
        public void onPasswordRecovered(AccountModel.Recovery recovery);
        public void onViewAgreement();
        /**
         * successful and aborted are passed separately, so a finished connection can still
         * report that it was aborted.
         */
        public void onConnectionComplete(boolean successful, boolean aborted);
        public void onPrevious();
    }

    public interface BusinessListener
    {
        public void onBegin();
        public void onCredentials(AccountModel.Credentials credentials);
        public void onPromo(AccountModel.Promo promo);
        public void onIdentity(AccountModel.Identity identity);
        public void onBusiness(AccountModel.Business business);
        public void onComplete(boolean success);
    }

    /**
     * Has the same methods as BusinessListener but is a distinct type, so an implementer of one
     * does not satisfy the other.
     */
    public interface ProListener
    {
        public void onBegin();
        public void onCredentials(AccountModel.Credentials credentials);
        public void onPromo(AccountModel.Promo promo);
        public void onIdentity(AccountModel.Identity identity);
        public void onBusiness(AccountModel.Business business);
        public void onComplete(boolean success);
    }

    public interface StaffListener
    {
        public void onBegin();
        public void onRegister(AccountModel.Staff staff);
        public void onVerifyInvite(AccountModel.Staff staff);
        public void onComplete(boolean success);
    }
}
