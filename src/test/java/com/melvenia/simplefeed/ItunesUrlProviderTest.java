/*
 * Checks, under Robolectric, the content provider behind the app's ContentResolver. It checks the
 * MIME type reported for the genre, channel and item URIs, then insert, update, delete and query
 * on the genre table, and the exception thrown for a URI the provider does not route. Each test
 * gets a fresh application, so the genre table starts empty here.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItunesUrlProviderTest {
	/**
	 * The authority and path the provider is expected to route to its genre table.
	 */
	private static final Uri GENRE = Uri.parse("content://com.example.feedprovider/genre");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void keepsRowsOfEachTableItsUriNames() {
		assertEquals(ItunesUrlProvider.CONTENT_GENRE_TYPE, resolver.getType(GENRE));
		assertEquals(ItunesUrlProvider.CONTENT_CHANNEL_TYPE, resolver.getType(PodcastMainActivity.CHANNEL_URI));
		assertEquals(ItunesUrlProvider.CONTENT_ITEM_TYPE, resolver.getType(PodcastMainActivity.ITEM_URI));

		ContentValues values = new ContentValues();
		values.put("title", "Arts");
		values.put("url", "http://itunes.apple.com/us/genre/podcasts-arts/id1301");
		values.put("id", "1301");
		// insert returns the new row's URI, and its trailing id is parsed below to pick this exact
		// row in the update's selection.
		Uri arts = resolver.insert(GENRE, values);
		values.put("title", "Comedy");
		// The same values are reused with only the title changed, so both rows share the url and
		// the id column value "1301".
		resolver.insert(GENRE, values);
		values.put("title", "Technology");
		// update and delete each return the number of rows changed. Exactly one per call shows
		// that each selection matched a single row, even though both rows carry the same id column
		// value.
		assertEquals(1, resolver.update(GENRE, values, "_id = ?", new String[] { Long.toString(ContentUris.parseId(arts)) }));
		assertEquals(1, resolver.delete(GENRE, "title = ?", new String[] { "Comedy" }));

		// The projection order fixes the indexes read below: 0 is title and 1 is id.
		Cursor cursor = resolver.query(GENRE, new String[] { "title", "id" }, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Technology", cursor.getString(0));
		assertEquals("1301", cursor.getString(1));
		cursor.close();
		// Rows written through the genre URI leave the channel table empty, so each URI maps to
		// its own table.
		cursor = resolver.query(PodcastMainActivity.CHANNEL_URI, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void anUnknownUriIsRefused() {
		try {
			// CONTENT_URI itself matches none of the provider's routes, and the message text is
			// asserted exactly.
			resolver.query(ItunesUrlProvider.CONTENT_URI, null, null, null, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown URI " + ItunesUrlProvider.CONTENT_URI, e.getMessage());
		}
	}
}
