/*
 * Runs the main screen with two tabs: a directory that drills from top genres down to episodes,
 * and my podcasts, where subscribed channels open into episode lists that can be played,
 * downloaded or kept. Every feed or page load goes through runInBackground, which parses on a new
 * thread and applies the result on the UI thread. Subscriptions and kept episodes are rows of a
 * content provider at CHANNEL_URI and ITEM_URI; channels are read once in onCreate and then
 * changed in memory alongside the provider. Playback goes to PodcastServicePlayer as command
 * intents, and its broadcasts update the player bar only between onResume and onPause.
 */
package com.melvenia.simplefeed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvenia.tunesparser2.ChannelTitleComparator;
import com.melvenia.tunesparser2.ItunesItem;
import com.melvenia.tunesparser2.ItunesItemAdapter;
import com.melvenia.tunesparser2.ItunesItemRecentAdapter;
import com.melvenia.tunesparser2.ItunesParsingHelper;
import com.melvenia.tunesparser2.ItunesUrl;
import com.melvenia.tunesparser2.ItunesUrlAdapter;
import com.melvenia.tunesparser2.ItunesUrlRecentAdapter;
import com.melvenia.tunesparser2.ItunesUrlSearchAdapter;
import com.melvenia.tunesparser2.NewItemCountComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * The main screen: the store's directory, my podcasts with the search box, and the player bar.
 */
public class PodcastMainActivity extends Activity {
	/**
	 * Subscribed channels: rows of title and url, inserted by subscribe and deleted by url in
	 * unsubscribe.
	 */
	static final Uri CHANNEL_URI = Uri.parse("content://com.example.feedprovider/channel");
	/**
	 * Kept episodes: each row holds the episode title, its media url, and the channel url in the
	 * id column, which loadChannel selects on.
	 */
	static final Uri ITEM_URI = Uri.parse("content://com.example.feedprovider/item");

	// item ids of R.array.ctx_item_menu and R.array.ctx_url_menu, which are their group ids
	private static final int MENU_PLAY = 0, MENU_DOWNLOAD = 1, MENU_CANCEL = 2, MENU_KEEP = 3;
	/**
	 * These index R.array.ctx_url_menu for the label and serve as item ids; they share values with
	 * MENU_PLAY and MENU_DOWNLOAD, so onContextItemSelected tells the two menus apart by group id
	 * first.
	 */
	private static final int MENU_SUBSCRIBE = 0, MENU_UNSUBSCRIBE = 1;

	private PodcastApplication app;
	private DownloadManagerWrapper downloadManager;

	private View tabDirectory, tabMypodcast;
	private ListView directoryList, channelList, itemList, searchResultList;
	private EditText searchText;
	private TextView playerTitle, playerTime;
	private SeekBar seekBar;

	// the directory levels: what was opened (null for the top genres) and the list it gave
	private final Vector<ItunesUrl> directoryPath = new Vector<ItunesUrl>();
	/**
	 * Parallel to directoryPath: showDirectory and goBack add and remove on both together, so
	 * index i of one always belongs to index i of the other.
	 */
	private final Vector<ListAdapter> directoryPages = new Vector<ListAdapter>();

	/**
	 * Subscribed channels in display order; channelAdapter shows this same Vector, so each change
	 * here needs notifyDataSetChanged.
	 */
	private final Vector<ItunesUrl> channels = new Vector<ItunesUrl>();
	private ItunesUrlRecentAdapter channelAdapter;
	/**
	 * The channel whose episodes itemList shows; refresh reloads it while itemList is visible.
	 */
	private ItunesUrl openChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_main);
		app = (PodcastApplication) getApplication();
		downloadManager = new DownloadManagerWrapper(this);

		tabDirectory = findViewById(R.id.tab_directory);
		tabMypodcast = findViewById(R.id.tab_mypodcast);
		directoryList = (ListView) findViewById(R.id.top_genre_list);
		channelList = (ListView) findViewById(R.id.listview_mychannel);
		itemList = (ListView) findViewById(R.id.listview_myitem);
		searchResultList = (ListView) findViewById(R.id.mypodcast_podcast_search_resultlist);
		searchText = (EditText) findViewById(R.id.mypodcast_podcast_search_edittext);
		playerTitle = (TextView) findViewById(R.id.p_title);
		playerTime = (TextView) findViewById(R.id.p_time);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);

		findViewById(R.id.tab_selector_directory).setOnClickListener(v -> showTab(false));
		findViewById(R.id.tab_selector_mypodcast).setOnClickListener(v -> showTab(true));
		findViewById(R.id.toolbar_back_button).setOnClickListener(v -> goBack());
		findViewById(R.id.toolbar_refresh_button).setOnClickListener(v -> refresh());
		findViewById(R.id.mypodcast_podcast_search_button).setOnClickListener(v -> search());
		findViewById(R.id.p_playpause).setOnClickListener(v -> startService(playerIntent("PLAYPAUSE")));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar bar) {
				// Seeks only when the finger lifts, so a drag sends one SEEK; the progress is the
				// 0 to 100 percent that showPlayer writes into the bar.
				startService(playerIntent("SEEK").putExtra("VALUE", bar.getProgress()));
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
		});

		// At an ItunesUrl.GENRE level the rows are ItunesItem episodes, elsewhere ItunesUrl
		// entries, so the row's class picks playing or opening a level.
		directoryList.setOnItemClickListener((parent, view, position, id) -> {
			Object o = parent.getItemAtPosition(position);
			if (o instanceof ItunesItem)
				playItem((ItunesItem) o);
			else
				openDirectory((ItunesUrl) o, false);
		});
		channelList.setOnItemClickListener((parent, view, position, id) ->
				loadChannel((ItunesUrl) parent.getItemAtPosition(position), true));
		itemList.setOnItemClickListener((parent, view, position, id) ->
				playItem((ItunesItem) parent.getItemAtPosition(position)));
		searchResultList.setOnItemClickListener((parent, view, position, id) ->
				subscribe((ItunesUrl) parent.getItemAtPosition(position)));
		registerForContextMenu(directoryList);
		registerForContextMenu(channelList);
		registerForContextMenu(itemList);

		// The adapter is set before sortChannels, because sortChannels notifies channelAdapter and
		// would throw while it is null.
		channels.addAll(readUrls(CHANNEL_URI, null, null));
		channelAdapter = new ItunesUrlRecentAdapter(this, R.layout.itunesurl_recent, channels);
		channelList.setAdapter(channelAdapter);
		sortChannels();

		// Opens the top level; null is the level showDirectory records for it.
		openDirectory(null, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(PodcastServicePlayer.BROADCAST_ACTION_MP_PLAY);
		filter.addAction(PodcastServicePlayer.BROADCAST_ACTION_MP_STATE);
		// Registered here and unregistered in onPause, so the player bar hears the service only
		// while the screen is in front.
		registerReceiver(playerReceiver, filter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(playerReceiver);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// When the shown tab is at its top, the default back handling closes the screen.
		if (!goBack())
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is the only option item, so any selection opens the settings screen.
		startActivity(new Intent(this, PreferenceSettingActivity.class));
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// All three registered views are ListViews; the long-pressed row is read back by the menu
		// info's position.
		Object o = ((ListView) v).getItemAtPosition(((AdapterContextMenuInfo) menuInfo).position);
		String[] urlMenu = getResources().getStringArray(R.array.ctx_url_menu);
		if (o instanceof ItunesItem) {
			String[] itemMenu = getResources().getStringArray(R.array.ctx_item_menu);
			// Each episode action uses its array index as item id and order; the keep action is
			// left out except in my podcasts' episode list.
			for (int i = 0; i < itemMenu.length; i++) {
				// only episodes of my podcasts are kept
				if (i != MENU_KEEP || v == itemList)
					menu.add(R.array.ctx_item_menu, i, i, itemMenu[i]);
			}
		} else if (v == channelList) {
			// A subscribed channel offers only unsubscribe.
			menu.add(R.array.ctx_url_menu, MENU_UNSUBSCRIBE, 0, urlMenu[MENU_UNSUBSCRIBE]);
		} else if (((ItunesUrl) o).getType() == ItunesUrl.GENRE) {
			// Directory entries of type ItunesUrl.GENRE can be subscribed; other directory entries
			// get an empty menu.
			menu.add(R.array.ctx_url_menu, MENU_SUBSCRIBE, 0, urlMenu[MENU_SUBSCRIBE]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The MenuItem does not name its list, so the row is found through the parent of the
		// long-pressed row view.
		Object o = ((AdapterView<?>) info.targetView.getParent()).getItemAtPosition(info.position);
		if (item.getGroupId() == R.array.ctx_url_menu) {
			if (item.getItemId() == MENU_SUBSCRIBE)
				subscribe((ItunesUrl) o);
			else
				unsubscribe((ItunesUrl) o);
			return true;
		}
		// Any other group is the episode menu, which onCreateContextMenu adds only for ItunesItem
		// rows.
		ItunesItem ii = (ItunesItem) o;
		switch (item.getItemId()) {
		case MENU_PLAY:
			playItem(ii);
			break;
		case MENU_DOWNLOAD:
			downloadManager.enqueItem(ii, app.getMediaPath(), downloadReceiver);
			break;
		case MENU_CANCEL:
			downloadManager.removeItemByTitle(ii);
			break;
		case MENU_KEEP:
			ContentValues values = new ContentValues();
			values.put("title", ii.getTitle());
			values.put("url", ii.getMediaUrl());
			values.put("id", ii.getChannelUrl());
			// Stores the title, since loadChannel marks kept episodes by title match, and the
			// channel url under id, which loadChannel selects on.
			getContentResolver().insert(ITEM_URI, values);
			// Marks the row at once so the list shows it kept without reloading the channel.
			ii.setKeepItem();
			((BaseAdapter) itemList.getAdapter()).notifyDataSetChanged();
			break;
		}
		return true;
	}

	private void showTab(boolean mypodcast) {
		tabDirectory.setVisibility(mypodcast ? View.GONE : View.VISIBLE);
		tabMypodcast.setVisibility(mypodcast ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lists the top genres (level null), a top genre's podcasts, or a podcast's episodes. The new
	 * list goes on top of the directory levels, or replaces the top one on refresh.
	 */
	private void openDirectory(final ItunesUrl level, final boolean refresh) {
		// Entries of type ItunesUrl.GENRE load episodes; the null top level and every other type
		// load ItunesUrl entries.
		if (level != null && level.getType() == ItunesUrl.GENRE) {
			runInBackground(() -> ItunesParsingHelper.getItemList(level),
					items -> showDirectory(level, new ItunesItemAdapter(this, R.layout.itunesitem, items), refresh));
		} else {
			// The top level follows the device country in lower case: Locale.KOREA gives "kr",
			// Locale.US gives "us".
			runInBackground(() -> level == null
					? ItunesParsingHelper.getTopGenreList(Locale.getDefault().getCountry().toLowerCase())
					: ItunesParsingHelper.getGenreList(level.getUrl()),
					urls -> showDirectory(level, new ItunesUrlAdapter(this, R.layout.itunesurl, urls), refresh));
		}
	}

	private void showDirectory(ItunesUrl level, ListAdapter page, boolean refresh) {
		// On refresh the top level is dropped first, so refreshing at three levels deep leaves
		// three levels, not four.
		if (refresh) {
			directoryPath.removeElementAt(directoryPath.size() - 1);
			directoryPages.removeElementAt(directoryPages.size() - 1);
		}
		directoryPath.add(level);
		directoryPages.add(page);
		directoryList.setAdapter(page);
	}

	/**
	 * Goes up one level of the tab shown; false when it is at its top already.
	 */
	private boolean goBack() {
		// In my podcasts, back only leaves an episode list; the channel list is that tab's top.
		if (tabMypodcast.getVisibility() == View.VISIBLE) {
			if (itemList.getVisibility() != View.VISIBLE)
				return false;
			itemList.setVisibility(View.GONE);
			channelList.setVisibility(View.VISIBLE);
			channelAdapter.notifyDataSetChanged();
			return true;
		}
		// The first page is the top genres; with one page or none there is nothing to go back to.
		if (directoryPages.size() < 2)
			return false;
		directoryPath.removeElementAt(directoryPath.size() - 1);
		directoryPages.removeElementAt(directoryPages.size() - 1);
		// Shows the adapter kept for the level below, so going back does not reload it.
		directoryList.setAdapter(directoryPages.lastElement());
		return true;
	}

	private void refresh() {
		if (tabMypodcast.getVisibility() == View.VISIBLE) {
			// With episodes shown, only that channel is reloaded and shown again; from the channel
			// list every channel is reloaded for its counts without opening any.
			if (itemList.getVisibility() == View.VISIBLE)
				loadChannel(openChannel, true);
			else
				for (ItunesUrl channel : channels)
					loadChannel(channel, false);
		} else if (directoryPath.isEmpty()) {
			openDirectory(null, false);
		} else {
			// lastElement is null at the top level; openDirectory(null, true) then reloads the top
			// genres in place.
			openDirectory(directoryPath.lastElement(), true);
		}
	}

	/**
	 * Reads a channel's episodes and sets its counts; with show, lists them newest first.
	 */
	private void loadChannel(final ItunesUrl channel, final boolean show) {
		runInBackground(() -> {
			// Parsing and saving the artwork stay on the background thread; only the list work
			// below runs on the UI thread.
			Vector<ItunesItem> items = ItunesParsingHelper.getItemList(channel);
			cacheArtwork(channel, items);
			return items;
		}, items -> {
			// The first episode after this sort becomes the channel's recent date, so ItunesItem's
			// natural order must put the newest first.
			Collections.sort(items);
			// Reads the kept rows whose id is this channel's url, the column MENU_KEEP writes.
			Vector<ItunesUrl> kept = readUrls(ITEM_URI, "id = ?", new String[] { channel.getUrl() });
			int newItemCount = 0;
			for (ItunesItem ii : items) {
				// An episode is new when dated after the channel's compare date; the count then
				// orders channels through NewItemCountComparator.
				if (ii.getGC().after(channel.getCompareDate())) {
					ii.setNewItem();
					newItemCount++;
				}
				for (ItunesUrl keptItem : kept) {
					if (keptItem.getTitle().equals(ii.getTitle()))
						ii.setKeepItem();
				}
			}
			channel.setitemCount(items.size());
			channel.setNewItemCount(newItemCount);
			// An empty feed leaves the previous recent date as it was.
			if (!items.isEmpty())
				channel.setRecentDate(items.firstElement().getGC());
			channel.setType(getType(items));
			sortChannels();
			if (show) {
				// Set only when the list is shown, so refresh knows which channel the visible
				// episodes belong to.
				openChannel = channel;
				itemList.setAdapter(new ItunesItemRecentAdapter(this, R.layout.itunesitem_recent, items, kept));
				channelList.setVisibility(View.GONE);
				itemList.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Saves the artwork of a channel's episodes where the channel rows look for it, once.
	 */
	private void cacheArtwork(ItunesUrl channel, Vector<ItunesItem> items) {
		// The file is named by the hash of the channel url, which isArtworkCached checks, so once
		// saved it is not fetched again.
		String hash = app.getHashString(channel.getUrl());
		// The first episode's artwork stands for the channel; nothing is saved without episodes or
		// with an empty artwork url.
		if (app.isArtworkCached(hash) || items.isEmpty() || items.firstElement().getArtworkUrl().isEmpty())
			return;
		try {
			BitmapDrawable artwork = (BitmapDrawable) ItunesParsingHelper.loadImageFromUrl(
					items.firstElement().getArtworkUrl());
			FileOutputStream out = new FileOutputStream(new File(app.getArtworkPath(), hash));
			// PNG is lossless, so the quality value 100 has no effect on it.
			artwork.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// the channel row keeps its type icon
		}
	}

	private void search() {
		String address = searchText.getText().toString().trim();
		if (address.isEmpty()) {
			Toast.makeText(this, "Type the address of a podcast or feed", Toast.LENGTH_SHORT).show();
			return;
		}
		// The typed address is loaded as a SEARCH entry with an empty title, to learn whether it
		// carries media.
		final ItunesUrl iu = new ItunesUrl("", address, ItunesUrl.SEARCH);
		runInBackground(() -> ItunesParsingHelper.getItemList(iu), items -> {
			Vector<ItunesUrl> result = new Vector<ItunesUrl>();
			// The result list has exactly one row, the typed address; clicking it subscribes.
			result.add(iu);
			ItunesUrlSearchAdapter adapter = new ItunesUrlSearchAdapter(this, R.layout.itunesurl_search, result);
			adapter.setType(getType(items));
			searchResultList.setAdapter(adapter);
		});
	}

	private void subscribe(ItunesUrl iu) {
		ContentValues values = new ContentValues();
		values.put("title", iu.getTitle());
		values.put("url", iu.getUrl());
		getContentResolver().insert(CHANNEL_URI, values);
		// Added as a FEED entry like those readUrls builds; its counts come once it is loaded.
		channels.add(new ItunesUrl(iu.getTitle(), iu.getUrl(), ItunesUrl.FEED));
		sortChannels();
		Toast.makeText(this, "Subscribed: " + iu.getTitle(), Toast.LENGTH_SHORT).show();
	}

	private void unsubscribe(ItunesUrl channel) {
		// The provider row goes by url, while queued downloads are cancelled by the channel's
		// title.
		getContentResolver().delete(CHANNEL_URI, "url = ?", new String[] { channel.getUrl() });
		downloadManager.removeItemsByChannelTitle(channel.getTitle());
		// Removed by equals; the entry passed here is the row object taken from channelList.
		channels.remove(channel);
		channelAdapter.notifyDataSetChanged();
	}

	private void sortChannels() {
		// Collections.sort is stable, so the second sort orders by NewItemCountComparator and
		// channels with equal counts keep the title order of the first.
		Collections.sort(channels, new ChannelTitleComparator());
		Collections.sort(channels, new NewItemCountComparator());
		channelAdapter.notifyDataSetChanged();
	}

	/**
	 * Title and url of each row of a table of the provider.
	 */
	private Vector<ItunesUrl> readUrls(Uri uri, String selection, String[] selectionArgs) {
		Vector<ItunesUrl> urls = new Vector<ItunesUrl>();
		// Only title and url are read, and each row becomes a FEED entry; for ITEM_URI rows the
		// url is the media url.
		Cursor cursor = getContentResolver().query(uri, new String[] { "title", "url" }, selection, selectionArgs, null);
		while (cursor.moveToNext())
			urls.add(new ItunesUrl(cursor.getString(0), cursor.getString(1), ItunesUrl.FEED));
		cursor.close();
		return urls;
	}

	/**
	 * A channel whose episodes have media is a podcast; otherwise it is a text feed.
	 */
	private static int getType(Vector<ItunesItem> items) {
		for (ItunesItem ii : items) {
			// One episode with media makes the whole channel a podcast; an empty list gives FEED.
			if (ii.getType() == ItunesUrl.PODCAST)
				return ItunesUrl.PODCAST;
		}
		return ItunesUrl.FEED;
	}

	private void playItem(ItunesItem ii) {
		// Text entries open their link in a viewing activity; the rest go to the player service as
		// LOAD with url and title.
		if (ii.getType() == ItunesUrl.FEED) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ii.getLink())));
			return;
		}
		startService(playerIntent("LOAD").putExtra("URL", ii.getMediaUrl()).putExtra("TITLE", ii.getTitle()));
	}

	private Intent playerIntent(String command) {
		return new Intent(this, PodcastServicePlayer.class).putExtra("COMMAND", command);
	}

	private void showPlayer(String title, int current, int total) {
		playerTitle.setText(title);
		// total 0 means nothing loaded and also keeps the division below from dividing by zero;
		// current 30000 and total 120000 show "0:30 / 2:00".
		playerTime.setText(total == 0 ? "" : PodcastHelper.getFormattedTimeFromMills(Integer.toString(current))
				+ " / " + PodcastHelper.getFormattedTimeFromMills(Integer.toString(total)));
		// 100L makes the product a long; as an int, 100 times a position past 21,474,836 ms would
		// overflow. 30000 of 120000 gives 25.
		seekBar.setProgress(total == 0 ? 0 : (int) (100L * current / total));
	}

	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// MP_PLAY carries title and position; an MP_STATE broadcast with STATE false clears
			// the bar, and STATE true changes nothing here.
			if (PodcastServicePlayer.BROADCAST_ACTION_MP_PLAY.equals(intent.getAction()))
				showPlayer(intent.getStringExtra("title"), intent.getIntExtra("current", 0),
						intent.getIntExtra("total", 0));
			else if (!intent.getBooleanExtra("STATE", false))
				showPlayer("", 0, 0);
		}
	};

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a download id asks for the status of id -1, and that status is
			// shown in the failure text.
			long status = downloadManager.getDownloadStatus(
					intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
			Toast.makeText(context, status == DownloadManager.STATUS_SUCCESSFUL ? "Download completed"
					: "Download failed (status " + status + ")", Toast.LENGTH_LONG).show();
			// the downloaded marker of my podcasts' episodes
			if (itemList.getAdapter() != null)
				((BaseAdapter) itemList.getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Runs load off the UI thread and hands its result to show on it. A failure shows its message
	 * and leaves the lists as they were.
	 */
	private <T> void runInBackground(final Callable<T> load, final Consumer<T> show) {
		// Each call starts its own thread, so loads started together, as refresh does for every
		// channel, run at once and finish in any order.
		new Thread(() -> {
			try {
				final T result = load.call();
				// show runs on the UI thread because it changes adapters and views.
				runOnUiThread(() -> show.accept(result));
			} catch (final Exception e) {
				// Any exception from load ends as its toString in a toast, and show is not called.
				runOnUiThread(() -> Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show());
			}
		}).start();
	}
}
