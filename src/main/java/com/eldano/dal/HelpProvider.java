/*
 * Builds an in-memory catalog of bundled HTML help pages, each with a localized title and an asset
 * URL, and maps screen contexts to pages. The constructor and onConfigurationChanged both rebuild
 * the catalog through initLocalHelpTopics, so titles and URLs follow the current locale. Callers
 * get copies of the list, or look topics up by context or by id.
 */
package com.eldano.dal;

import android.content.Context;
import android.content.res.Configuration;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.HelpTopic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class HelpProvider {

	@SuppressWarnings("unused")
	private final static String TAG = "HelpProvider";

	/**
	 * Screens that can open contextual help; Camera is never mapped in initLocalHelpTopics, so
	 * looking it up returns null.
	 */
	public static enum ContextualHelp {
		ForgotPassword,
		SignIn,

		Register,
		RegisterStaff,
		RegisterBusiness,

		Business,
		Calendar,

		Camera,

		Client,
		ClientList,

		Service,
		ServiceList,
		ServiceGroup,

		Staff,
		StaffList,

		UserAccount,
	}

	/* class members */
	private Context appContext;
	/**
	 * Topics in the order they are added in initLocalHelpTopics.
	 */
	private ArrayList<HelpTopic> helpTopics;
	/**
	 * Several contexts may point at the same topic, e.g. Staff and StaffList both map to
	 * help_staff.htm.
	 */
	private HashMap<ContextualHelp, HelpTopic> topicByContext;

	public HelpProvider(EldanoApp eldanoApp) {
		appContext = eldanoApp.getApplicationContext();
		
		helpTopics = new ArrayList<HelpTopic>();
		topicByContext = new HashMap<ContextualHelp, HelpTopic>();
		
		initLocalHelpTopics();
	}

	public ArrayList<HelpTopic> getHelpTopics() {
		// A new list is returned so callers cannot reorder or change the catalog; the topic
		// objects themselves are shared.
		return new ArrayList<HelpTopic>(helpTopics);
	}

	public ArrayList<HelpTopic> getSortedHelpTopics() {
		ArrayList<HelpTopic> sortedTopics = new ArrayList<HelpTopic>(helpTopics);
		
		// Sorts with String.compareTo on the titles, which is case-sensitive and ignores the
		// locale's collation, so any uppercase initial sorts before a lowercase one.
		Collections.sort(sortedTopics, new Comparator<HelpTopic>() {			
			@Override
			public int compare(HelpTopic lhs, HelpTopic rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
		
		return sortedTopics;
	}

	public HelpTopic getHelpTopicByContext(ContextualHelp c) {
		// Returns null for a context that no topic was registered for.
		return topicByContext.get(c);
	}
	
	/**
	 * Linear search returning the first topic whose id equals topicId, or null; topics are built
	 * with their file name as the first HelpTopic argument.
	 */
	public HelpTopic getHelpTopicbyId(String topicId) {
		for (HelpTopic t : helpTopics) 
			if (t.getId().equals(topicId)) 
				return t;
		
		return null;
	}
	
	private void addLocalizedTopic(int r_string_title, 
			String fileName, ContextualHelp... contexts) {

		Configuration conf = appContext.getResources().getConfiguration();
		
		Locale locale = conf.locale;
		String title = appContext.getResources().getString(r_string_title);
		
		// True for any locale whose three-letter language code is fre or fra, whatever its
		// country.
		boolean frCanada = 
				locale.getISO3Language().equals("fre") 
				|| locale.getISO3Language().equals("fra");
		
		String basepath = frCanada ? "file:///android_asset/help_fr/%s" : "file:///android_asset/help/%s"; 
		String contentURL = String.format(basepath, fileName);
		
		HelpTopic helpTopic = new HelpTopic(fileName, title, contentURL);
		helpTopics.add(helpTopic);
		
		// With no contexts given the topic is only listed; a context registered twice keeps the
		// later topic.
		for (ContextualHelp c : contexts) {
			topicByContext.put(c, helpTopic);
		}
	}
	
	private void initLocalHelpTopics() {

		// Clearing first lets a rebuild after a configuration change replace the entries instead
		// of duplicating them.
		helpTopics.clear();
		topicByContext.clear();
		
		addLocalizedTopic(R.string.help_topic_title_alerts, "help_alert.htm");
		addLocalizedTopic(R.string.help_topic_title_application_preferences, "help_app_set.htm");
		addLocalizedTopic(R.string.help_topic_title_appointment, "help_appt.htm");
		addLocalizedTopic(R.string.help_topic_title_appointment_approve, "help_appt_approve.htm");
		addLocalizedTopic(R.string.help_topic_title_appointment_cancel, "help_appt_cancel.htm");
		addLocalizedTopic(R.string.help_topic_title_appointment_new, "help_appt_new.htm");
		addLocalizedTopic(R.string.help_topic_title_appointment_notification, "help_appt_notify.htm");
		addLocalizedTopic(R.string.help_topic_title_business, "help_biz.htm", ContextualHelp.Business);
		addLocalizedTopic(R.string.help_topic_title_business_settings, "help_biz_set.htm");
		addLocalizedTopic(R.string.help_topic_title_calendar, "help_cal.htm", ContextualHelp.Calendar);
		addLocalizedTopic(R.string.help_topic_title_forgot_password, "help_forgot_password.htm", ContextualHelp.ForgotPassword);
		addLocalizedTopic(R.string.help_topic_title_register, "help_register.htm", ContextualHelp.Register);
		addLocalizedTopic(R.string.help_topic_title_register_staff, "help_register_staff.htm", ContextualHelp.RegisterStaff);
		addLocalizedTopic(R.string.help_topic_title_register_biz, "help_register_biz.htm", ContextualHelp.RegisterBusiness);
		addLocalizedTopic(R.string.help_topic_title_sign_in, "help_login.htm", ContextualHelp.SignIn);
		addLocalizedTopic(R.string.help_topic_title_schedule, "help_sched.htm");
		addLocalizedTopic(R.string.help_topic_title_service, "help_service.htm", ContextualHelp.Service, ContextualHelp.ServiceList);
		addLocalizedTopic(R.string.help_topic_title_service_new, "help_service_new.htm");
		addLocalizedTopic(R.string.help_topic_title_service_settings, "help_service_set.htm");
		addLocalizedTopic(R.string.help_topic_title_service_group, "help_group.htm", ContextualHelp.ServiceGroup);
		addLocalizedTopic(R.string.help_topic_title_service_group_new, "help_group_new.htm");
		addLocalizedTopic(R.string.help_topic_title_staff, "help_staff.htm", ContextualHelp.Staff, ContextualHelp.StaffList);
		addLocalizedTopic(R.string.help_topic_title_staff_new, "help_staff_new.htm");
		addLocalizedTopic(R.string.help_topic_title_staff_settings, "help_staff_set.htm");
		addLocalizedTopic(R.string.help_topic_title_time_block, "help_tblock.htm");
		addLocalizedTopic(R.string.help_topic_title_time_block_new, "help_tblock_new.htm");
		addLocalizedTopic(R.string.help_topic_title_user_account, "help_user.htm", ContextualHelp.UserAccount);
		addLocalizedTopic(R.string.help_topic_title_user_account_adminstrator,"help_user_admin.htm");
		addLocalizedTopic(R.string.help_topic_title_client, "help_client.htm", ContextualHelp.Client, ContextualHelp.ClientList);
		addLocalizedTopic(R.string.help_topic_title_client_new, "help_client_new.htm");
		addLocalizedTopic(R.string.help_topic_title_my_account, "help_myaccount.htm");
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// Titles and the French or default asset folder are resolved again against the new
		// configuration's resources.
		initLocalHelpTopics();
	}
}
