/*
 * Callbacks the service list adapter sends to its host: row taps, long taps, changes to the
 * checked list, and taps on a group header's name.
 */
package com.eldano.merchant.services;

import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;

import java.util.ArrayList;

public class ServiceListEvents {
    public interface FragmentListener {
        void onServiceClicked(Service serviceClicked);
        void onServiceLongClicked(Service serviceLongClicked);
        void onServiceCheckedListChanged(ArrayList<Service> listChecked);

        void onGroupClicked(ServiceGroup groupClicked);
    }
}
