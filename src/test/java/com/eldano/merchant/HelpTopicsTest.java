/*
 * Checks the help screen reached from the calendar's side menu: its version line, its 31 topics, a
 * search that empties or narrows the list, the page a topic loads, and that back returns to the
 * topics. A second test runs with the French (Canada) resources and checks that each topic's page
 * exists in both asset folders. assertPage reads the last URL the web view loaded, and asset opens
 * that file from the app's assets so the page title can be searched for; HelpContextTest uses
 * assertPage too.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldano.dal.HelpProvider;
import com.eldano.model.HelpTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Help: the topics from the side menu (version, search, the pages from the assets).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTopicsTest {

	@Test
	public void sideMenuHelpSearchesAndShowsATopic() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		calendar.findViewById(R.id.item_assistant).performClick();
		final HelpActivity help = (HelpActivity) AppDriver.follow();
		final PackageInfo info = help.getPackageManager().getPackageInfo(help.getPackageName(), 0);
		// The version line is versionName followed by versionCode in parentheses; for example,
		// name 2.1 and code 40 give "2.1 (40)".
		assertEquals(info.versionName + " (" + info.versionCode + ")", ((TextView) help.findViewById(R.id.version_name)).getText().toString());
		final ListView topics = (ListView) help.findViewById(R.id.help_topic_list);
		assertEquals(31, topics.getCount());
		assertEquals(help.getString(R.string.help_topic_title_client_new), ((HelpTopic) topics.getItemAtPosition(0)).getTitle());

		final EditText search = (EditText) help.findViewById(R.id.help_edit_find);
		search.setText("zzz");
		// A search with no match must empty the list and make the no-content view visible.
		assertTrue(AppDriver.waitFor(() -> topics.getCount() == 0, 5000));
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_no_content).getVisibility());
		search.setText("CALENDAR");
		// "CALENDAR" in capitals must still leave the calendar topic; waiting for one child view
		// as well makes sure the row is laid out before it is clicked.
		assertTrue(AppDriver.waitFor(() -> topics.getCount() == 1 && topics.getChildCount() == 1, 5000));
		assertEquals(View.INVISIBLE, help.findViewById(R.id.help_no_content).getVisibility());
		topics.performItemClick(topics.getChildAt(0), 0, topics.getItemIdAtPosition(0));
		assertTrue(AppDriver.waitFor(() -> help.findViewById(R.id.web_content) != null, 5000));
		assertPage(help, "help/help_cal.htm", R.string.help_topic_title_calendar);

		// Back returns to the topics.
		help.onBackPressed();
		assertTrue(AppDriver.waitFor(() -> help.findViewById(R.id.help_topic_list) != null, 5000));
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void everyTopicHasItsPageInFrenchAndEnglish() throws Exception {
		for (HelpTopic topic : new HelpProvider(AppDriver.app()).getHelpTopics()) {
			// With the fr-rCA qualifiers, the provider must point every topic at help_fr;
			// replacing that folder with help gives the English copy, which must also exist.
			assertTrue(topic.getContentURL(), topic.getContentURL().startsWith("file:///android_asset/help_fr/"));
			assertTrue(asset(topic.getContentURL()).contains("<h2>"));
			assertTrue(asset(topic.getContentURL().replace("/help_fr/", "/help/")).contains("<h2>"));
		}
	}

	/** Checks that the screen's web view loaded the given asset page, and that the page has the title. */
	static void assertPage(final Activity screen, final String page, final int title) throws Exception {
		final String url = shadowOf((WebView) screen.findViewById(R.id.web_content)).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + page, url);
		assertTrue(asset(url).contains("<h2>" + screen.getString(title) + "</h2>"));
	}

	private static String asset(final String url) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
