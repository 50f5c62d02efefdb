/*
 * Shows the placeholder layout that AppointmentActivity displays while an appointment is fetched
 * by id, until the editor fragment replaces it.
 */
package com.eldano.merchant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class AppointmentLoadingFragment extends SherlockFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.appointment_loading_fragment, null);

        return layout;
    }
}
