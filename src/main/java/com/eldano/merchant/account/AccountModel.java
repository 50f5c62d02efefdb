/*
 * Holds the data gathered across the account screens as plain public-field objects, one per step,
 * so a flow can fill them in piece by piece and read them all at the end. Nothing here validates
 * or copies values; callers write the fields directly.
 */
package com.eldano.merchant.account;

/**
 * Container for all models for the account views of the Activity.
 * It is grouped as a whole, like a container containing each part (that will be required for the signup)
 * so they can be processed at the end by the fragment which initiated them.
 *
 */
public class AccountModel
{
    ///
    /// Constants
    ///
    public static class RecoveryMode {
        /**
         * These are int codes for Recovery.mode rather than an enum, and Email is 0, which is also
         * the value an unset mode gets.
         */
        public static final int Email = 0;
        public static final int SMS = 1;
    }


    ///
    /// Classes definition
    ///

    public static class User {
        /**
         * User and Staff give their fields no initial values, so their strings start as null,
         * while the other parts start their strings as empty.
         */
        public int account_mode;
        public String email;
        public String password;
        public boolean rememberPassword;
        public boolean keepPassword;
    }

    public static class Recovery {
        public String email = "";
        public String code = "";
        public String password = "";
        public int mode;
    }

    public static class Credentials
    {
        public String email = "";
        public String password = "";
        /**
         * Starts at -1 rather than the int default of 0, so an unset mode differs from a mode of
         * 0.
         */
        public int account_mode = -1;
    }
    
    public static class Promo
    {
        public int promoId = -1;
        public int packageId = -1;
        public String name = "";
        public String description = "";
        public float price = 0.0f;
        public float fees = 0.0f;
        public int duration = 0;
        public int status = 0;
        public String terms = "";
    }

    public static class Identity
    {
        public String firstName = "";
        public String lastName = "";
        public String phoneNumber = "";
        public String promoCode = "";
    }

    public static class Business
    {
        public static enum DirectoryType { YellowPages, GooglePlaces };

        public String country = "";
        public int countryIndex;
        public String name = "";
        public String state = "";
        public int stateIndex;
        public String address = "";
        public String city = "";
        public String pcZip = "";
        public int segmentId;
        public String segment;
        public DirectoryType type = DirectoryType.YellowPages;
        public String yellowApiId = "";
        public String googlePlacesId = "";
        public String longitude = "";
        public String latitude = "";

        /**
         * Resets the location and segment fields to their defaults but keeps name; segment becomes
         * an empty string although a new Business starts it as null.
         */
        public void clear()
        {
            segmentId = 0;
            segment = "";
            countryIndex = 0;
            stateIndex = 0;
            country = "";
            state = "";
            address = "";
            city = "";
            pcZip = "";
            type = DirectoryType.YellowPages;
            yellowApiId = "";
            googlePlacesId = "";
            longitude = "";
            latitude = "";
        }
    }

    public static class Staff
    {
        public int account_mode;
        public String code;
        public String email;
        public String password;
        public int invite_id;
    }
    

    ///
    /// Members
    ///
    public User user = new User();
    /**
     * Every part is created with the model, so its fields can be written without a null check.
     */
    public Identity identity = new Identity();
    public Promo promo = new Promo();
    public Business business = new Business();
    public Credentials credentials = new Credentials();
    public Staff staff = new Staff();
}
