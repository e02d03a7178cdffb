/*
 * Opens the settings activity under Robolectric and checks the entries and values of the download
 * network and language list preferences. It then taps the third row and checks for a chooser
 * wrapping an email intent to the feedback address with a fixed subject.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingActivityTest {

	@Test
	public void showsThePreferencesAndSendsFeedback() {
		PreferenceSettingActivity activity = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();

		ListPreference network = (ListPreference) activity.findPreference("setting_download_allowed");
		assertArrayEquals(new CharSequence[] { "WIFI Only", "WIFI + Mobile" }, network.getEntries());
		// Values pair with labels by position. With DownloadManager's NETWORK_WIFI = 2 and
		// NETWORK_MOBILE = 1, "2" means Wi-Fi only and "3" (2 | 1) means Wi-Fi plus mobile.
		assertArrayEquals(new CharSequence[] { "2", "3" }, network.getEntryValues());
		ListPreference language = (ListPreference) activity.findPreference("list_preference");
		// For the language list only the lengths are compared, so every label has a value.
		assertEquals(language.getEntries().length, language.getEntryValues().length);

		// the feedback row, tapped
		ListView list = activity.getListView();
		// The row view is built from the adapter at position 2 because performItemClick needs a
		// view. The chooser carries the mail intent in EXTRA_INTENT.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("SimpleReader Feedback V.1.101", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
