/*
 * Builds the settings screen from an XML resource and fills two list preferences at runtime: a
 * language list drawn from every locale the system reports, with display names as entries and
 * language codes as values, and a download-network list whose values are DownloadManager network
 * flags. It also handles clicks on the feedback preference by opening an email chooser.
 */
package com.melvenia.simplefeed;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import java.util.Locale;
import java.util.Vector;

public class PreferenceSettingActivity extends PreferenceActivity implements
		OnPreferenceClickListener {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefrence_setting);

		ListPreference translate = (ListPreference) findPreference("list_preference");
		PodcastApplication app = (PodcastApplication) getApplication();

		// get all available locales from system
		Locale[] locArray = Locale.getAvailableLocales();

		Vector<String> displayName = new Vector<String>();
		Vector<String> valueCodes = new Vector<String>();

		// Locales sharing a language, such as several regional English variants, each add an entry
		// with the same code, so different entries can store the same value.
		for (Locale lo : locArray) {
			displayName.add(lo.getDisplayName());
			valueCodes.add(lo.getLanguage());
		}

		String[] nameArray = new String[displayName.size()];
		nameArray = displayName.toArray(nameArray);

		String[] valueArray = new String[valueCodes.size()];
		valueArray = valueCodes.toArray(valueArray);
		// A default value applies only while no value is stored for this key.
		translate.setDefaultValue(app.getLanguageCode());
		translate.setEntries(nameArray);
		translate.setEntryValues(valueArray);

		ListPreference allowedNetwork = (ListPreference) findPreference("setting_download_allowed");
		String[] allowedNetworkName = { "WIFI Only", "WIFI + Mobile" };
		// Entry values are the download manager's network flags as strings, matched by index to
		// allowedNetworkName.
		String[] allowedNetworkCode = { Integer.toString(DownloadManager.Request.NETWORK_WIFI),
				Integer.toString(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI) };
		// Wi-Fi plus mobile, as DownloadManagerWrapper assumes when nothing is stored
		allowedNetwork.setDefaultValue(allowedNetworkCode[1]);
		allowedNetwork.setEntries(allowedNetworkName);
		allowedNetwork.setEntryValues(allowedNetworkCode);

		Preference feedback = findPreference("setting_application_information_feedback");
		feedback.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;

		// Only the feedback key is handled; other keys return false so default handling proceeds.
		if (preference.getKey().equals(
				"setting_application_information_feedback")) {
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "feedback@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"SimpleReader Feedback V.1.101");
			// The chooser lets the user pick which app sends the plain-text message.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));

			handled = true;
		}

		return handled;
	}
}
