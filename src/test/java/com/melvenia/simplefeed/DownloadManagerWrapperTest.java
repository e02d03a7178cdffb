/*
 * Checks DownloadManagerWrapper against Robolectric's DownloadManager, with
 * StandIn.DeviceDownloadManager as its shadow: queueing episodes, cancelling them by episode title
 * or by channel title, reading a download's status, and where and how a request saves its file.
 * Each test starts with StandIn.start() and a new wrapper over the test application. Queued
 * requests are read back either through the shadow by id or by querying the titles still queued.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melvenia.tunesparser2.ItunesItem;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.DeviceDownloadManager.class)
public class DownloadManagerWrapperTest {
	private PodcastApplication app;
	private DownloadManagerWrapper wrapper;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Before
	public void mountCard() throws Exception {
		StandIn.start();
		app = (PodcastApplication) RuntimeEnvironment.getApplication();
		wrapper = new DownloadManagerWrapper(app);
	}

	@Test
	public void cancelsByEpisodeTitleAndByChannelTitle() {
		// Three episodes, two of one channel, so each kind of removal shows in the titles left.
		long chips = wrapper.enqueItem(item("Byte Talk", "Chips", "chips.mp3"), app.getMediaPath(), receiver);
		wrapper.enqueItem(item("Byte Talk", "Compilers", "compilers.mp3"), app.getMediaPath(), receiver);
		long light = wrapper.enqueItem(item("Canvas Hour", "Light", "light.mp3"), app.getMediaPath(), receiver);

		assertTrue(wrapper.removeItemByTitle(item("Byte Talk", "Compilers", "compilers.mp3")));
		assertEquals(List.of("Chips", "Light"), titles());
		// Removal by channel takes each remaining episode of it; a second call finds none and
		// returns false.
		assertTrue(wrapper.removeItemsByChannelTitle("Byte Talk"));
		assertEquals(List.of("Light"), titles());
		assertFalse(wrapper.removeItemsByChannelTitle("Byte Talk"));

		// An id that is no longer queued gives -1.
		assertEquals(-1, wrapper.getDownloadStatus(chips));
		// The status is set on the shadow's request directly, to see that getDownloadStatus
		// reports it.
		shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(light))
				.setStatus(DownloadManager.STATUS_RUNNING);
		assertEquals(DownloadManager.STATUS_RUNNING, wrapper.getDownloadStatus(light));
	}

	@Test
	public void downloadsIntoTheChannelsMediaFolderOnTheAllowedNetworks() throws Exception {
		// With the download preference at "2" the request must allow only Wi-Fi.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_download_allowed", "2").commit();
		ItunesItem ii = item("A/B: C", "Video", "clip.mp4");
		long id = wrapper.enqueItem(ii, app.getMediaPath(), receiver);

		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		File file = new File(shadowOf(request).getDestination().getPath());
		// The file goes into a folder named after the channel title with / and : turned into _,
		// under the media path, and takes the media url's last segment as its name.
		assertEquals(new File(app.getMediaPath() + "/A_B_ C/clip.mp4"), file);
		assertEquals("video/mp4", shadowOf(request).getMimeType());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
		// isItemDownloaded looks in that same folder and finds nothing yet.
		assertFalse(PodcastHelper.isItemDownloaded(ii, file.getParent()));

		// once the file is there, it is not asked for again
		assertTrue(file.createNewFile());
		assertTrue(PodcastHelper.isItemDownloaded(ii, file.getParent()));
		// An existing file makes enqueItem return -1 and show a toast instead of queueing.
		assertEquals(-1, wrapper.enqueItem(ii, app.getMediaPath(), receiver));
		assertEquals("Download fails : Video(clip.mp4) already exists.", ShadowToast.getTextOfLatestToast());
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		while (cursor.moveToNext())
			titles.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
		cursor.close();
		return titles;
	}

	private static ItunesItem item(String channel, String title, String file) {
		// The media url ends in the given file name, which is the name the wrapper saves under and
		// isItemDownloaded looks for.
		return new ItunesItem(title, "", new GregorianCalendar(), channel, "http://feeds.example.com/" + channel,
				"", "http://media.example.com/media/" + file, "0", "");
	}
}
