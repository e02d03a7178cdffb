/*
 * Exercises helper code from the app and from the parser and hardware libraries directly, with no
 * activity running. It covers HTML fetching and image loading against the store started by
 * StandIn.start(), hex colour rewriting, and SD card state and free space as the shadowed
 * Environment and StatFs report them. It also covers episode dates and age strings, duration
 * formatting and the top genre page's list handling. The tests share no state, and each sets the
 * shadows it needs before calling.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.bravitra.kye82.hardwarehelper.SDHelper;
import com.melvenia.tunesparser2.ItunesItem;
import com.melvenia.tunesparser2.ItunesParsingHelper;
import com.melvenia.tunesparser2.ItunesTopGenrePage;
import com.melvenia.tunesparser2.ItunesUrl;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void fetchesPagesAndImages() throws Exception {
		StoreStandIn store = StandIn.start();
		// store.local gives the address of a genre page served by the started store, and the check
		// looks for a podcast title inside the fetched HTML.
		String page = ItunesParsingHelper.getHtml(store.local("/us/genre/podcasts-technology/id1318"));
		assertTrue(page.contains(">Byte Talk</a></li><li>"));
		// Nothing listens on port 1 of the loopback address, so the connection fails, and getHtml
		// reports that failure as an empty string instead of throwing.
		assertEquals("", ItunesParsingHelper.getHtml("http://127.0.0.1:1/"));

		// The served PNG is decoded into a Drawable whose intrinsic width must be 100.
		Drawable artwork = ItunesParsingHelper.loadImageFromUrl(StoreStandIn.STORE + "/art/canvas.png");
		assertEquals(100, artwork.getIntrinsicWidth());
	}

	@Test
	public void invertsHexColours() {
		// Each six-digit colour is replaced by its per-channel complement, case-insensitively:
		// 0xff − 0x1A = 0xe5, 0xff − 0x2b = 0xd4, 0xff − 0x3c = 0xc3. The three-digit #fff is left
		// untouched.
		assertEquals("<font color=\"#e5d4c3\">a</font> #fff", HtmlRegex.inverseHexColor("<font color=\"#1A2b3c\">a</font> #fff"));
		// addTranslateText and makeTwitterLink give the same inversion on this input, for example
		// f0ff00 becomes 0f00ff.
		assertEquals("#0f00ff #e5d4c3", HtmlRegex.addTranslateText("#f0ff00 #1a2b3c"));
		assertEquals("#0f00ff #e5d4c3", HtmlRegex.makeTwitterLink("#f0ff00 #1a2b3c"));
	}

	@Test
	public void tellsStoragePathAndFreeSpace() {
		// With the medium removed, getSDPath is null and free space is 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(SDHelper.getSDPath());
		assertEquals(0, SDHelper.getSDFreeSpace(false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// A read-only card is rejected when true is passed and accepted when false is passed.
		assertFalse(SDHelper.hasStorage(true));
		assertTrue(SDHelper.hasStorage(false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), SDHelper.getSDPath());
		// 1,048,576 blocks of 4096 bytes
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1048576, 1048576);
		// 1,048,576 blocks × 4096 bytes = 4,294,967,296 bytes. Dividing by 1024³ gives 4.0 and by
		// 1024² gives 4096.0, so the Giga and Mega variants use binary units.
		assertEquals(4294967296L, SDHelper.getSDFreeSpace(true));
		assertEquals(4.0, SDHelper.getSDFreeSpaceByGiga(true), 0);
		assertEquals(4096.0, SDHelper.getSDFreeSpaceByMega(true), 0);
	}

	@Test
	public void writesDatesAndTheAgeOfAnEpisode() {
		// GregorianCalendar months are zero-based, so (2014, 2, 5, 10, 0) is 5 March 2014 at
		// 10:00. getDate writes it as 14.03.05.
		ItunesItem item = new ItunesItem("t", "", new GregorianCalendar(2014, 2, 5, 10, 0), "A/B: C", "", "", "x.mp3", "0", "");
		assertEquals("14.03.05", item.getDate());
		assertEquals("10:00", item.getTime());
		// The slash and the colon in the channel title each become an underscore.
		assertEquals("A_B_ C", item.getSafeChannelTitle());
		// The age is truncated to its largest unit: 2 h 30 min gives "2 Hour" and 10 days gives "1
		// Week". A comparison time 30 minutes before the episode gives a negative minute count.
		assertEquals("2 Hour", item.getDateCompateString(new GregorianCalendar(2014, 2, 5, 12, 30)));
		assertEquals("1 Week", item.getDateCompateString(new GregorianCalendar(2014, 2, 15, 10, 0)));
		assertEquals("-30 Min", item.getDateCompateString(new GregorianCalendar(2014, 2, 5, 9, 30)));

		ItunesItem newer = new ItunesItem("n", "", new GregorianCalendar(2014, 2, 6), "", "", "", "", "0", "");
		// compareTo puts the later episode first, so a list sorted with it runs newest to oldest.
		assertTrue(newer.compareTo(item) < 0);
		assertEquals(ItunesUrl.FEED, newer.getType());
	}

	@Test
	public void formatsEpisodeTimes() {
		// Milliseconds become m:ss under an hour (61000 → 1:01) and h:mm:ss from an hour up
		// (3,725,000 ms = 1 h 2 min 5 s → 1:02:05). A value already in colon form passes through
		// unchanged.
		assertEquals("1:01", PodcastHelper.getFormattedTimeFromMills("61000"));
		assertEquals("1:02:05", PodcastHelper.getFormattedTimeFromMills("3725000"));
		assertEquals("00:45:12", PodcastHelper.getFormattedTimeFromMills("00:45:12"));
		// A URL whose path has no file extension yields a null MIME type.
		assertNull(PodcastHelper.getMimeTypeFromUrl("http://feeds.example.com/posts/on-walks"));
	}

	@Test
	public void holdsTheTopGenrePage() {
		ItunesTopGenrePage page = new ItunesTopGenrePage();
		List<ItunesUrl> genres = new ArrayList<ItunesUrl>();
		genres.add(new ItunesUrl("Arts", "a", ItunesUrl.TOP_GENRE));
		// addTopGenreList appends and returns true for a non-empty list and false for an empty
		// one, so two adds of one genre hold two entries. refreshTopGenreList then replaces the
		// contents with the single genre.
		assertTrue(page.addTopGenreList(new ArrayList<ItunesUrl>(genres)));
		assertTrue(page.addTopGenreList(new ArrayList<ItunesUrl>(genres)));
		assertFalse(page.addTopGenreList(new ArrayList<ItunesUrl>()));
		assertEquals(2, page.getTopGenreList().size());
		assertTrue(page.refreshTopGenreList(new ArrayList<ItunesUrl>(genres)));
		assertEquals(1, page.getTopGenreList().size());
	}
}
