package com.eldano.merchant;

import android.content.res.Configuration;
import android.util.Log;

import com.eldano.dal.AlertProvider;
import com.eldano.dal.BillProvider;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.MerchantProvider;
import com.eldano.dal.SegmentProvider;
import com.eldano.dal.SegmentProviderEvents;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.dal.SharedData;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.dal.TimeZoneProvider;
import com.eldano.dal.UserProvider;
import com.eldano.model.ApplicationSetting;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceResult;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The class {@code EldanoDataProvider} manages data access for a business.
 */
public class EldanoDataProvider {

    // keep a reference to the application object
    private EldanoApp eldanoApp;

    /**
     * Handle business staff data.
     */
    private final StaffProvider staffProvider;

    /**
     * Handle business information.
     */
    private final MerchantProvider merchantProvider;

    /**
     * Retrieve active alerts for the business.
     */
    private final AlertProvider alertProvider;

    /**
     * Retrieve service data for a business.
     */
    private final ServiceProvider serviceProvider;

    /**
     * Retrieve client information for the business.
     */
    private final ClientProvider clientProvider;

    /**
     * Retrieve help information for the business.
     */
    private final HelpProvider helpProvider;

    /**
     * Retrieve user information for the business.
     */
    private final UserProvider userProvider;

    /**
     * Retrieve bill information for the business.
     */
    private final BillProvider billProvider;

    /**
     * Handle user feedback for the business.
     */
    private final FeedbackProvider feedbackProvider;

    /**
     * Retrieve time zone information for the business.
     */
    private final TimeZoneProvider timeZoneProvider;

    /**
     * Retrieve segment information for the business.
     */

    private final SegmentProvider segmentProvider;

    // operations
    /**
     * Initialize a new instance of {@code EldanoDataProvider} class.
     *
     * @param eldanoApp
     *            the {@link EldanoApp} object associated with this application
     */
    public EldanoDataProvider(EldanoApp eldanoApp) {
        // The preloader is created last. Its constructor only resets its flags, and it reaches the
        // providers through this instance only once start() runs.
        this.eldanoApp = eldanoApp;
        staffProvider = new StaffProvider(eldanoApp);
        merchantProvider = new MerchantProvider(eldanoApp);
        alertProvider = new AlertProvider(eldanoApp);
        serviceProvider = new ServiceProvider(eldanoApp);
        clientProvider = new ClientProvider(eldanoApp);
        helpProvider = new HelpProvider(eldanoApp);
        userProvider = new UserProvider(eldanoApp);
        billProvider = new BillProvider(eldanoApp);
        feedbackProvider = new FeedbackProvider(eldanoApp);
        timeZoneProvider = new TimeZoneProvider(eldanoApp);
        segmentProvider = new SegmentProvider(eldanoApp);
        preloader = new DataSetPreloader(eldanoApp);
    }

    /**
     * Gets an instance of the {@link StaffProvider} providing information on a
     * business staff.
     *
     * @return a {@link StaffProvider} object, responsible to handle business
     *         staff information
     */
    public final StaffProvider getStaff() {
        return staffProvider;
    }

    /**
     * Get an instance of the {@link MerchantProvider} which handles merchant
     * info for a business.
     *
     * @return a {@link MerchantProvider} object, responsible to handle business
     *         details information
     */
    public final MerchantProvider getMerchant() {
        return merchantProvider;
    }

    /**
     * Gets an instance of the {@link AlertProvider} which retrieves active alerts for
     * the business profile.
     *
     * @return an {@link AlertProvider} object responsible for retrieving active
     *         alerts from the browsed business
     */
    public final AlertProvider getAlert() {
        return alertProvider;
    }

    /**
     * Gets an instance of the {@link ServiceProvider} which retrieves service
     * information for the currently browsed business.
     *
     * @return the {@link ServiceProvider} object, responsible to handle service
     *         data for a business
     */
    public final ServiceProvider getService() {
        return serviceProvider;
    }

    /**
     * Gets an instance of the {@link ClientProvider} which retrieves business
     * client information for the currently browsed business.
     *
     * @return an {@link ClientProvider} instance responsible to handle business
     *         client data
     */
    public final ClientProvider getClient() {
        return clientProvider;
    }

    /**
     * Gets an instance of the {@link UserProvider} which handles user
     * information for the currently browsed business.
     *
     * @return an {@link UserProvider} object responsible to handle the business
     *         users
     */
    public final UserProvider getUser() {
        return userProvider;
    }

    /**
     * Gets an instance of the {@link HelpProvider} which provides the
     * application help.
     *
     * @return an {@link HelpProvider} object, responsible to manage the
     *         application help
     */
    public HelpProvider getHelp() {
        return helpProvider;
    }

    /**
     * Gets an instance of the {@link FeedbackProvider} which gives access to
     * feedback sent for the currently browsed business.
     *
     * @return a {@link FeedbackProvider} object containing the business
     *         feedback
     */
    public final FeedbackProvider getFeedback() {
        return feedbackProvider;
    }

    /**
     * Gets an instance of the {@link BillProvider} which contains billing
     * information for a business.
     *
     * @return a {@link BillProvider} object containing the business bill info
     */
    public final BillProvider getBill() {
        return billProvider;
    }

    /**
     * Gets an instance of the {@link TimeZoneProvider} which contains the List
     * of the TimeZones for a business.
     *
     * @return a {@link TimeZoneProvider} object containing the List of the
     *         TimeZones for the business
     */

    public final TimeZoneProvider getTimeZone() {
        return timeZoneProvider;
    }

    /**
     * Gets an instance of the {@link SegmentProvider} which contains the
     * segments of a business.
     *
     * @return a {@link SegmentProvider} object containing the segments for the
     *         business
     */

    public final SegmentProvider getSegment() {
        return segmentProvider;
    }

    /**
     * Clear cached data for all providers
     */
    public void clearLocalCache() {
        this.staffProvider.clearCache();
        this.merchantProvider.clearCache();
        this.alertProvider.clearCache();
        this.serviceProvider.clearCache();
        this.clientProvider.clearCache();
        this.userProvider.clearCache();
        this.billProvider.clearCache();
        this.feedbackProvider.clearCache();
        this.timeZoneProvider.clearCache();
        this.segmentProvider.clearCache();
        // Resetting the preloader makes the next continuePreloadDataSet call start a fresh
        // preload. It also drops the registered listener, so nothing is notified for a preload
        // that was already running.
        this.preloader.clear();

        // also clear the SharedData cache
        eldanoApp.getSharedData().clearLocalCache();
    }

    /**
     * Invoked when the application configuration changes.
     *
     * @param newConfig
     *            a {@link Configuration} object representing the new
     *            application configuration
     */
    public void onConfigurationChanged(Configuration newConfig) {
        helpProvider.onConfigurationChanged(newConfig);
    }

    DataSetPreloader preloader;

    /**
     * This is also true after a failed or aborted preload, because both of those mark the
     * preloader complete. It is not a success flag.
     */
    public boolean hasPreloadedDataSet() {
        return preloader.isComplete();
    }

    /**
     * This has effect only once the preload has started. The provider listeners stay registered,
     * and any results they report later are ignored because the preloader is already complete.
     */
    public void abortPreloader() {
        preloader.abort();
    }

    /**
     * There are three cases. If not started, the preload starts with this listener. If running,
     * this listener replaces the previous one. If already complete, the listener is never called,
     * so callers must check hasPreloadedDataSet first.
     */
    public void continuePreloadDataSet(EldanoDataProviderEvents.DataSetPreloadListener listener){
        if (!preloader.isStarted()) {
            // Start the preload
            preloader.setListener(listener);
            preloader.start();
            Log.d("DATA","Starting preload");
        }
        else if (!preloader.isComplete()){
            // Only the latest listener is kept, so a listener set by an earlier caller will not be
            // notified.
            preloader.setListener(listener);
            Log.d("DATA","resume preload");
        }
        else{
            Log.d("DATA","continuePreloadDataSet is already preload");

        }
    }

    /**
     * Class responsible for preloading the data necessary for the application.
     */
    private class DataSetPreloader implements
            StaffProviderEvents.OperationListener,
            ClientProviderEvents.OperationListener,
            ServiceProviderEvents.OperationListener,
            SharedData.ApplicationSettingsListener,
            SegmentProviderEvents.DataListener {

        /**
         * All flags start cleared, so isStarted() stays false until start() is called.
         */
        public DataSetPreloader(EldanoApp eldanoApp){
            // clean all variables
            clear();
        }

        /**
         * Setting both flags and then running the common completion path reports (false, true) to
         * the listener. This happens exactly once, unless the preload had already completed.
         */
        public void abort() {
            if (isStarted) {
                // flag the operation as failed, consider it completed, and
                // notify that it is completed, that way cleanup will be done
                // inside onStepComplete.
                hasFailed = true;
                hasAborted= true;
                onStepComplete();
            }
        }

        public boolean isComplete() {
            return isComplete;
        }

        public boolean isStarted() {
            return isStarted;
        }



        /**
         * The listener is held only through a weak reference. If nothing else keeps it reachable,
         * it can be collected, and the completion is then skipped without notice.
         */
        public void setListener(EldanoDataProviderEvents.DataSetPreloadListener listener) {
            // create a weak reference to the listener
            this.listenerRef = new WeakReference<EldanoDataProviderEvents.DataSetPreloadListener>(
                    listener);
        }

        /**
         * The five requests run at the same time, and each one sets its own flag when its result
         * arrives. hasFailed is reset here too, so a result that arrived before this preload does
         * not count against it.
         */
        public void start() {
            isStarted = true;
            isComplete = false;
            hasAborted = false;
            hasFailed = false;

            // reset the retrieval steps
            hasListOfStaff = false;
            hasListOfClients = false;
            hasListOfServices = false;
            hasApplicationSettings = false;
            hasListOfSegment = false;

            // start by listening to staff list retrieved
            getStaff().registerStaffOperationListener(this);
            getStaff().getStaffList(true);

            getService().registerServiceOperationListener(this);
            getService().getServiceList(true);

            getClient().registerClientOperationListener(this);
            getClient().getClientList(true);

            // Settings and segments receive the callback as an argument rather than through a
            // registration, so their handlers below do not unregister anything.
            eldanoApp.getSharedData().getApplicationSettings(this);

            getSegment().getSegmentList(true,this);
        }

        public void clear() {
            listenerRef = null;
            // remember the step of the loading sequence that we are currently
            // at
            isStarted = false;
            isComplete = false;

            hasAborted = false;
            hasFailed = false;

            // reset the retrieval steps
            hasListOfStaff = false;
            hasListOfClients = false;
            hasListOfServices = false;
            hasApplicationSettings = false;
            hasListOfSegment = false;
        }

        /**
         * Invoked when the preloading of a requested data set completes. This
         * method is responsible for executing all tasks relating to the
         * retrieval of necessary data.
         *
         * Note that this method can be executed multiple times by simultaneous
         * requests.
         */
        private void onStepComplete() {
            // check if the last operation is successful and if all mandatory
            // list of data has been retrieved
            if (isComplete)
                return;

            // A single failure ends the preload at once, without waiting for the other requests.
            // For example, if staff fails first, the listener gets (false, false), and the later
            // client result returns at the isComplete check.
            if (hasFailed)
                // Consider the operation a failure
                isComplete = true;

            // Success needs all five flags. A missing callback leaves the preload running
            // indefinitely.
            if (hasListOfStaff && hasListOfClients && hasListOfServices && hasApplicationSettings && hasListOfSegment)
                // consider the operation complete if all mandatory operation
                // completed successfully
                isComplete = true;

            // isComplete is set before notifying and checked on entry, so the listener is called
            // at most once per preload. It is told success only when no step failed.
            if (isComplete) {
                // invoke the listener if any is registered
                EldanoDataProviderEvents.DataSetPreloadListener listener = (listenerRef == null) ? null : listenerRef.get();
                if (listener != null)
                    listener.onDataSetPreloaded(!hasFailed, hasAborted);
            }


        }

        // Fields
        private WeakReference<EldanoDataProviderEvents.DataSetPreloadListener> listenerRef;
        // Steps
        private boolean isStarted;
        /**
         * This flag is also set on failure and on abort; hasFailed and hasAborted tell those cases
         * apart.
         */
        private boolean isComplete;
        private boolean hasAborted;
        private boolean hasFailed;
        private boolean hasListOfStaff;
        private boolean hasListOfClients;
        private boolean hasListOfServices;
        private boolean hasApplicationSettings;
        private boolean hasListOfSegment;

        @Override
        public void onStaffListChanged(ArrayList<Staff> staffList) {
            // do nothing, this is other code that listens to this event.
        }

        @Override
        public void onStaffOperationComplete(StaffResult result) {
            // Only GetList results count toward the preload. Other staff operations that finish
            // while this listener is registered are ignored and leave it registered. A failed list
            // still marks the step as done so that the preload can finish.
            if (result.operationType == StaffResult.OperationType.GetList) {
                if (result.resultType == StaffResult.ResultType.Failure)
                    hasFailed = true;

                // stop listening to this event
                getStaff().unregisterStaffOperationListener(this);

                // this operation is complete
                hasListOfStaff = true;
                onStepComplete();
            }
        }

        @Override
        public void onClientListChanged(ArrayList<Client> clientLightList) {
            // do nothing, this is other code that listens to this event.
        }

        @Override
        public void onClientOperationComplete(ClientResult result) {
            // This follows the same rule as staff: only GetList counts, and a failure both fails
            // the preload and completes the step.
            if (result.operationType == ClientResult.OperationType.GetList) {
                if (result.resultType == ClientResult.ResultType.Failure)
                    hasFailed = true;

                // stop listening to this event
                getClient().unregisterClientOperationListener(this);

                // this operation is complete
                hasListOfClients = true;
                onStepComplete();
            }
        }

        @Override
        public void onServiceListChanged(ArrayList<Service> serviceLightList) {
            // do nothing, this is other code that listens to this event.
        }

        @Override
        public void onServiceOperationComplete(ServiceResult result) {
            // This follows the same rule as staff: only GetList counts, and a failure both fails
            // the preload and completes the step.
            if (result.operationType == ServiceResult.OperationType.GetList) {
                if (result.resultType == ServiceResult.ResultType.Failure)
                    hasFailed = true;

                // stop listening to this event
                getService().unregisterServiceOperationListener(this);

                // this operation is complete
                hasListOfServices = true;
                onStepComplete();
            }
        }

        @Override
        public void onApplicationReceived(ApplicationSetting applicationSetting) {
            // A null setting counts as a failure, but it still marks the settings step as
            // received.
            hasFailed = hasFailed || (applicationSetting == null);
            hasApplicationSettings = true;
            onStepComplete();
        }

        /**
         * These handlers are required by the listener interfaces. The preload only tracks when
         * each list request completes.
         */
        @Override
        public void onServiceGroupListChanged(
                ArrayList<ServiceGroup> arrayList) {

        }

        @Override
        public void onServiceStaffListChanged(Service service) {

        }

        @Override
        public void onStaffServiceListChanged(Staff staff,
                ArrayList<Service> arrayList) {

        }

        @Override
        public void onClientAppointmentListChanged(Client client) {

        }

        @Override
        public void onSegmentListRetrieved(Boolean succes) {
            // A false result fails the preload, but the segment step still counts as done.
            hasFailed = hasFailed || !succes;
            hasListOfSegment = true;
            onStepComplete();
        }
    }

}
