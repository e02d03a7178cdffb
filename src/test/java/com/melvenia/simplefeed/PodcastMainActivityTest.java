/*
 * Drives PodcastMainActivity through its own views under Robolectric, with the store started by
 * StandIn.start() and a download manager shadow registered in the config. Each test starts the
 * activity and waits for the three top genres. It then taps list rows, buttons and context menu
 * entries through the helpers at the bottom, which idle the main looper so posted work runs before
 * the next assertion. Loads that finish off the main thread are awaited with StandIn.waitFor.
 * Subscriptions and kept episodes are read back from the content provider with count. The
 * directory ListView shows genres, then a genre's podcasts, then a podcast's episodes.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvenia.tunesparser2.ItunesItem;
import com.melvenia.tunesparser2.ItunesUrl;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = StandIn.DeviceDownloadManager.class)
public class PodcastMainActivityTest {
	/**
	 * The store page address of the Byte Talk podcast, used as a search term and, hashed, as the
	 * artwork cache key.
	 */
	private static final String BYTE_TALK_PAGE = "http://itunes.apple.com/us/podcast/byte-talk/id201";
	private PodcastMainActivity activity;
	private ListView directory, channels, items;

	@Before
	public void startApp() throws Exception {
		StandIn.start();
		activity = Robolectric.buildActivity(PodcastMainActivity.class).setup().get();
		directory = (ListView) activity.findViewById(R.id.top_genre_list);
		channels = (ListView) activity.findViewById(R.id.listview_mychannel);
		items = (ListView) activity.findViewById(R.id.listview_myitem);
		// Waiting for three rows ensures the first genre load has finished before any test taps.
		StandIn.waitFor(() -> directory.getCount() == 3);
	}

	@Test
	public void opensOnTheStoresTopGenres() {
		assertEquals("Arts", title(directory, 0));
		assertEquals("Technology", title(directory, 1));
		assertEquals("Comedy", title(directory, 2));
		View row = directory.getChildAt(1);
		assertEquals("Technology", ((TextView) row.findViewById(R.id.genre_title)).getText().toString());
	}

	@Test
	public void browsesGenrePodcastAndEpisodesThenGoesBack() throws Exception {
		openByteTalk();
		// Once a podcast is opened, directory rows are ItunesItem episodes.
		ItunesItem first = (ItunesItem) directory.getItemAtPosition(0);
		assertEquals("Chips and caches", first.getTitle());
		assertEquals("http://media.example.com/media/201/chips.mp3", first.getMediaUrl());
		assertEquals("30:30", text(directory.getChildAt(0), R.id.item_duration));

		// The old adapter is kept so the wait below ends only when refresh has installed a new
		// adapter. Four rows alone would already hold for the old list.
		ListAdapter episodes = directory.getAdapter();
		click(R.id.toolbar_refresh_button);
		StandIn.waitFor(() -> directory.getAdapter() != episodes && directory.getCount() == 4);

		// A back key, sent down then up, returns from the episodes to the genre's podcast list.
		// The toolbar back button then returns to the genres, and neither step finishes the
		// activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Byte Talk", title(directory, 0));
		click(R.id.toolbar_back_button);
		assertEquals("Arts", title(directory, 0));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aFailedLoadSaysWhyAndKeepsTheList() throws Exception {
		// Binding port 0 and then closing the socket yields a port with nothing listening, so
		// routing HTTP through it as the proxy makes the genre load fail with a refused
		// connection. The earlier proxy port is restored in finally so later loads reach the store
		// again.
		String proxyPort = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		try {
			tap(directory, 1);
			StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// The toast names the exception class, and the directory still shows the genres.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertEquals("Arts", title(directory, 0));
	}

	@Test
	public void playsAnEpisodeInTheBackgroundWithThePlayerBar() throws Exception {
		openByteTalk();
		tap(directory, 0);
		// Tapping an episode starts the player service with a LOAD command carrying the title and
		// URL, and the test takes that intent from the activity's shadow.
		Intent load = shadowOf(activity).getNextStartedService();
		assertEquals("LOAD", load.getStringExtra("COMMAND"));
		assertEquals("Chips and caches", load.getStringExtra("TITLE"));

		// the device plays what the stand-in serves; the system runs the started service
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(load.getStringExtra("URL")),
				new ShadowMediaPlayer.MediaInfo(1830000, 0));
		// The service is built with that same intent and started. Idling 2.1 s lets the player bar
		// show two seconds elapsed of 1,830,000 ms, which is 30 min 30 s.
		ServiceController<PodcastServicePlayer> player = Robolectric.buildService(PodcastServicePlayer.class, load)
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("Chips and caches", text(activity.getWindow().getDecorView(), R.id.p_title));
		assertEquals("0:02 / 30:30", text(activity.getWindow().getDecorView(), R.id.p_time));

		// Play/pause and seek reach the service as commands too, and the seek value is the bar's
		// progress of 50.
		click(R.id.p_playpause);
		assertEquals("PLAYPAUSE", shadowOf(activity).getNextStartedService().getStringExtra("COMMAND"));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar1);
		seekBar.setProgress(50);
		// setProgress alone sends nothing, so the stop-tracking callback is invoked by hand as a
		// released drag would invoke it, and that callback issues SEEK.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Intent seek = shadowOf(activity).getNextStartedService();
		assertEquals("SEEK", seek.getStringExtra("COMMAND"));
		assertEquals(50, seek.getIntExtra("VALUE", 0));

		// Once the service completes and the main looper runs, the player bar's title is cleared.
		player.get().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.p_title));
	}

	@Test
	public void subscribesFromTheDirectoryAndListsTheChannelsEpisodes() throws Exception {
		tap(directory, 1);
		StandIn.waitFor(() -> "Byte Talk".equals(title(directory, 0)));
		// Subscribing writes one row to the channel table.
		contextMenu(directory, 0, "Subscribe");
		assertEquals(1, count(PodcastMainActivity.CHANNEL_URI));

		click(R.id.tab_selector_mypodcast);
		assertEquals("Byte Talk", title(channels, 0));
		ItunesUrl channel = (ItunesUrl) channels.getItemAtPosition(0);
		// The compare date is set to 1 March 2014 (zero-based month) before the channel is opened.
		// The first episode's title then shows in bold.
		channel.setCompareDate(new GregorianCalendar(2014, 2, 1));
		tap(channels, 0);
		StandIn.waitFor(() -> items.getVisibility() == View.VISIBLE);

		assertEquals("Compilers", ((ItunesItem) items.getItemAtPosition(0)).getTitle());
		assertEquals("Undated notes", ((ItunesItem) items.getItemAtPosition(3)).getTitle());
		TextView newTitle = (TextView) items.getChildAt(0).findViewById(R.id.item_title_recent);
		assertEquals(Typeface.BOLD, newTitle.getTypeface().getStyle());
		PodcastApplication app = (PodcastApplication) activity.getApplication();
		// Opening the channel caches its artwork under the hash of its store page address.
		assertTrue(app.isArtworkCached(app.getHashString(BYTE_TALK_PAGE)));

		click(R.id.toolbar_back_button);
		assertEquals(View.VISIBLE, channels.getVisibility());
		// Back on the channel list, the row shows the count 2/4, and the channel's recent date is
		// now 12 March 2014.
		assertEquals("2/4", text(channels.getChildAt(0), R.id.mypodcast_channel_item_count));
		assertEquals(new GregorianCalendar(2014, 2, 12), channel.getRecentDate());
	}

	@Test
	public void addsAFeedByItsAddressKeepsAnEntryAndUnsubscribes() throws Exception {
		click(R.id.tab_selector_mypodcast);
		// An empty address is refused with a toast and starts no search.
		search("");
		assertEquals("Type the address of a podcast or feed", ShadowToast.getTextOfLatestToast());

		search(StoreStandIn.FEEDS + "/feed/301.xml");
		ListView result = (ListView) activity.findViewById(R.id.mypodcast_podcast_search_resultlist);
		// Waiting on both the item count and the child count ensures the row view exists before
		// its text views are read.
		StandIn.waitFor(() -> result.getCount() == 1 && result.getChildCount() == 1);
		assertEquals("Daily Letters", text(result.getChildAt(0), R.id.genre_title));
		assertEquals("Short essays, one a day", text(result.getChildAt(0), R.id.genre_content));
		// Tapping the search result subscribes to it, so it heads the channel list.
		tap(result, 0);
		assertEquals("Daily Letters", title(channels, 0));

		tap(channels, 0);
		StandIn.waitFor(() -> items.getVisibility() == View.VISIBLE);
		// Tapping this feed's episode starts an ACTION_VIEW activity for the episode's page
		// address instead of the player service.
		tap(items, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://feeds.example.com/posts/on-walks", view.getDataString());

		// Keep marks the item and stores it in the item table. After a refresh the reloaded first
		// item is still marked.
		contextMenu(items, 0, "Keep");
		assertTrue(((ItunesItem) items.getItemAtPosition(0)).isKeepItem());
		assertEquals(1, count(PodcastMainActivity.ITEM_URI));
		click(R.id.toolbar_refresh_button);
		// The null check keeps the wait from reading rows before the refreshed adapter is set.
		StandIn.waitFor(() -> items.getAdapter() != null && ((ItunesItem) items.getItemAtPosition(0)).isKeepItem());

		click(R.id.toolbar_back_button);
		// Unsubscribe empties both the list and the channel table.
		contextMenu(channels, 0, "Unsubscribe");
		assertEquals(0, channels.getCount());
		assertEquals(0, count(PodcastMainActivity.CHANNEL_URI));
	}

	@Test
	public void downloadsAnEpisodeAndCancelsIt() throws Exception {
		click(R.id.tab_selector_mypodcast);
		// A store page address also resolves to its podcast in the search results.
		search(BYTE_TALK_PAGE);
		ListView result = (ListView) activity.findViewById(R.id.mypodcast_podcast_search_resultlist);
		StandIn.waitFor(() -> result.getCount() == 1);
		assertEquals("Byte Talk", title(result, 0));
		tap(result, 0);
		tap(channels, 0);
		StandIn.waitFor(() -> items.getVisibility() == View.VISIBLE && items.getChildCount() > 1);
		// The disk icon stays hidden until the episode has been downloaded.
		assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.item_type_disk).getVisibility());

		contextMenu(items, 0, "Download");
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadowManager = shadowOf(manager);
		// Download enqueues exactly one request, found again through the id the manager's query
		// returns. Its title is the episode's, and it may use mobile or Wi-Fi networks.
		assertEquals(1, shadowManager.getRequestCount());
		Cursor cursor = manager.query(new DownloadManager.Query());
		cursor.moveToFirst();
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		cursor.close();
		DownloadManager.Request request = shadowManager.getRequest(id);
		assertEquals("Compilers", shadowOf(request).getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI,
				shadowOf(request).getAllowedNetworkTypes());

		// the system downloads the file and tells the app
		File file = new File(shadowOf(request).getDestination().getPath());
		// The file is placed under simplefeed/media/<channel title>/. The test creates it, marks
		// the request successful and sends the completion broadcast. Idling then lets the app
		// toast and show the disk icon.
		assertTrue(file.getPath().endsWith("/simplefeed/media/Byte Talk/compilers.mp3"));
		assertTrue(file.createNewFile());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.item_type_disk).getVisibility());

		// Downloading the second episode and then cancelling it removes that request, leaving only
		// the first.
		contextMenu(items, 1, "Download");
		contextMenu(items, 1, "Cancel download");
		cursor = manager.query(new DownloadManager.Query());
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void settingsOpenFromTheOptionsMenu() {
		// The options menu is built into a RoboMenu by hand. Its first item is Settings, and
		// clicking it starts PreferenceSettingActivity.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		assertEquals(PreferenceSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the Technology genre (row 1) and waits until Byte Talk heads its podcast list. It then
	 * opens that podcast and waits for its four episodes with row views laid out.
	 */
	private void openByteTalk() throws InterruptedException {
		tap(directory, 1);
		StandIn.waitFor(() -> "Byte Talk".equals(title(directory, 0)));
		tap(directory, 0);
		StandIn.waitFor(() -> directory.getCount() == 4 && directory.getChildCount() > 0);
	}

	/**
	 * Fills the search box and presses search. The result arrives later, so callers wait on the
	 * result list.
	 */
	private void search(String address) {
		((EditText) activity.findViewById(R.id.mypodcast_podcast_search_edittext)).setText(address);
		click(R.id.mypodcast_podcast_search_button);
	}

	/**
	 * Clicks a button and runs what it posted to the main looper. Background loads still need a
	 * waitFor.
	 */
	private void click(int id) {
		((Button) activity.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(ListView list, int position) {
		// Passes the row view, the position and the position again as the id. The row must be laid
		// out, since getChildAt returns null for a row without a view.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on a row, then a tap on the menu's entry of that title. */
	private static void contextMenu(ListView list, int position, String entry) {
		// The short idle lets pending work settle before the long press. The context menu is an
		// AlertDialog whose list entries are matched by their text, and a missing entry fails the
		// test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (entry.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + entry + " in the menu");
	}

	private static String title(ListView list, int position) {
		Object row = list.getItemAtPosition(position);
		// Returns null for a row of any other type, so a wait that compares titles stays false
		// instead of throwing.
		return row instanceof ItunesUrl ? ((ItunesUrl) row).getTitle() : null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int count(android.net.Uri uri) {
		// Counts every row the provider returns for the URI and closes the cursor.
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
