/*
 * Keeps the app's version state: the installed version name is read from the package manager,
 * while the status, recommended version and notes are set by callers. Each value starts at a
 * default ("0.0.0", OK status, empty notes), and the setters ignore null or empty input, so an
 * earlier value stays in place.
 */
package com.eldano.merchant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.eldano.model.ApplicationVersionStatus;

public class EldanoVersion {

    private static String TAG = "ApplicationVersion";

    //Default String used in case of error
    private static String APP_DEFAULT_VERSION = "0.0.0";

    private ApplicationVersionStatus status;
    private String currentVersion;
    private String recommendVersion;
    private String notes;

    private EldanoApp eldanoApp;

    public EldanoVersion(EldanoApp eldanoApp) {
        this.eldanoApp = eldanoApp;
        status = ApplicationVersionStatus.OK;
        currentVersion = APP_DEFAULT_VERSION;
        recommendVersion = APP_DEFAULT_VERSION;
        notes = "";
    }

    /**
     * Get the Current version of this application that is running.
     * @return String : current version of this application
     */
    public String getCurrent(){

        Context applicationContext = eldanoApp.getApplicationContext();
        String packageName =applicationContext.getPackageName();

        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
            // The package manager is queried again on each call, and the result overwrites the
            // cached field; on any error the field resets to "0.0.0".
            currentVersion = pInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG,"Error retrieving the App Version. Defaulting to " + APP_DEFAULT_VERSION);
            currentVersion = APP_DEFAULT_VERSION;
        }

        return currentVersion;

    }

    public void setStatus(String status) {
        this.status = ApplicationVersionStatus.fromString(status);

    }

    public ApplicationVersionStatus getStatus() {
        return status;
    }

    public void setRecommended(String recommendedVersion){
        // Null or empty input keeps the previous value, so before any valid call getRecommended
        // returns "0.0.0".
        if( null != recommendedVersion && !recommendedVersion.isEmpty())
            this.recommendVersion = recommendedVersion;
    }

    public String getRecommended() {
        return this.recommendVersion;
    }

    public void setNotes(String notes){
        if( null != notes && !notes.isEmpty())
            this.notes = notes;
    }

    public String getNotes() {
        return this.notes;
    }

    public boolean isDeprecated() {

        // Only the DEPRECATED status returns true; every other status, OK included, returns false.
        if(status == ApplicationVersionStatus.DEPRECATED)
            return true;
        else
            return false;
    }



}
