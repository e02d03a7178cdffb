package com.melvenia.simplefeed;

import android.app.Application;
import android.preference.PreferenceManager;

import com.bravitra.kye82.hardwarehelper.SDHelper;

import java.io.File;
import java.util.Locale;

/**
 * Holds the app's folders on the SD card and the language setting.
 */
public class PodcastApplication extends Application {

	public String getMediaPath() {
		return getFolder("media");
	}

	public String getArtworkPath() {
		return getFolder("artwork");
	}

	public String getFaviconPath() {
		return getFolder("favicon");
	}

	/**
	 * Cached artwork and favicons are named by the decimal hashCode of their URL, as
	 * ItunesUrl.getHashUrl names them.
	 */
	public String getHashString(String url) {
		return Integer.toString(url.hashCode());
	}

	public boolean isArtworkCached(String hash) {
		return new File(getArtworkPath(), hash).exists();
	}

	public boolean isFaviconCached(String hash) {
		return new File(getFaviconPath(), hash).exists();
	}

	public String getLanguageCode() {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getString("list_preference", Locale.getDefault().getLanguage());
	}

	// a folder of the app under the SD card, made when missing
	private String getFolder(String name) {
		File folder = new File(SDHelper.getSDPath() + "/simplefeed/" + name);
		if (!folder.exists())
			folder.mkdirs();
		return folder.getAbsolutePath();
	}
}
