/*
 * Lists a client's appointment history. init binds the header, the empty message and the list,
 * starting with only the empty message visible, and wires row clicks to open AppointmentActivity
 * for the tapped appointment. setClient keeps the empty state while appointments are not loaded.
 * Otherwise it fills a reused ClientHistoryAdapter from the client provider, shows a count header
 * and reveals the list. init must run before setClient, which depends on the views and the
 * provider that init sets.
 */
package com.eldano.merchant.clients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldano.dal.ClientProvider;
import com.eldano.merchant.AppointmentActivity;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Client;
import com.eldano.model.Profile;

public class ViewHistory extends ClientView {

	private Client currentClient;
	private TextView lblHeader;
	private TextView lblEmpty;
	private ListView listData;
	/**
	 * Created for the first client whose appointments are loaded; later clients refresh it through
	 * updateDataSet instead of replacing it.
	 */
	private ClientHistoryAdapter dataAdapter;
	private ClientProvider clientProvider;

	public ViewHistory(Context context) {
		super(context);
		createLayout(context);
	}

	public ViewHistory(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewHistory(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createLayout(context);
	}

	private void createLayout(Context context) {
	}

	@Override
	public boolean init(EldanoActivity bzActivity) {

		EldanoApp eldanoApp = (EldanoApp) bzActivity.getApplication();
		Profile profile = eldanoApp.getSession().getProfile();
		boolean isViewReady = false;

		if (profile == null) {
			eldanoApp.closeSession(bzActivity, true);
		} else {
			// Supplies the appointment list that setClient hands to the adapter.
			clientProvider = eldanoApp.getDataProvider().getClient();

			// Get the UI shortcuts
			lblHeader = (TextView) findViewById(R.id.history_label_header);
			// Starts with the header and the list hidden and the empty message shown, until
			// setClient receives loaded appointments.
			lblHeader.setVisibility(View.GONE);

			lblEmpty = (TextView) findViewById(R.id.history_empty_message);
			lblEmpty.setVisibility(View.VISIBLE);

			listData = (ListView) findViewById(R.id.client_scrollview_appointments);
			listData.setVisibility(View.GONE);
			// Passes the row id, cast to int, as the appointment id, and sets INTENT_NEW to false
			// so an existing appointment opens. The context is cast to Activity for the slide
			// transition, so the view must be hosted in an Activity.
			listData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Start the appointment details activity
					Intent intentAppointment = new Intent(parent.getContext(),
							AppointmentActivity.class);
					intentAppointment.putExtra(AppointmentActivity.INTENT_NEW, false);
					intentAppointment.putExtra(AppointmentActivity.INTENT_ID,
							(int) id);
					parent.getContext().startActivity(intentAppointment);
					((Activity) parent.getContext()).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_left_out);
				}
			});

			isViewReady = true;
		}

		return isViewReady;
	}

	/**
	 * Restores the client stored under "client" and redisplays it through setClient.
	 */
	@Override
	public void onRestoreState(Bundle bundle) {
		if (bundle != null) {
			Client client = (Client) bundle.getParcelable("client");
			setClient(client);
		}
	}

	@Override
	public void setClient(Client client) {
		currentClient = client;

		// Check if the appointments are loaded
		if (!currentClient.hasLoadedAppointments()) {
			listData.setVisibility(View.GONE);
			lblEmpty.setVisibility(View.VISIBLE);
		} else {
			if (dataAdapter == null) {
				dataAdapter = new ClientHistoryAdapter(getContext(),
						clientProvider.getAppointments(client));
			} else {
				dataAdapter.updateDataSet(clientProvider.getAppointments(client));
			}

			// Change the header message with the numbers of appointments
			lblEmpty.setVisibility(View.GONE);
			// The header formats the size of the client's own appointment list into the template;
			// for example, 3 appointments fill the placeholder with 3.
			String messageTemplate = getContext().getString(
					R.string.client_history_header);
			String messageFinal = String.format(messageTemplate, currentClient
					.getAppointments().size());
			lblHeader.setVisibility(View.VISIBLE);
			lblHeader.setText(messageFinal);

			// Setup the adapter
			listData.setAdapter(dataAdapter);
			listData.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Releases the adapter through its own destroy and clears the view references. clientProvider
	 * is kept.
	 */
	public void destroy() {
		currentClient = null;

		if (dataAdapter != null) {
			dataAdapter.destroy();
			dataAdapter = null;
		}

		lblHeader = null;
		lblEmpty = null;
		listData = null;
	}
}
