package com.melvenia.simplefeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StoreStandIn;

/**
 * The device's and the network's part for the tests and the launcher: the stand-in store reached
 * through the proxy setting, the SD card mounted, and a wait for the app's background work.
 */
public final class StandIn {
	private static StoreStandIn server;

	public static synchronized StoreStandIn start() throws IOException {
		if (server == null) {
			server = StoreStandIn.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
			try {
				// as on Android, URL.getContent hands back the stream, images too
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					@Override
					public Object getContent(URLConnection connection) throws IOException {
						return connection.getInputStream();
					}
				});
			} catch (Error alreadySetInThisJvm) {
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/**
	 * The device's download manager as the app reads it: Robolectric's cursor gives the status
	 * only to getInt, where a device's gives it to getLong too.
	 */
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public long getLong(int column) {
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? getInt(column) : super.getLong(column);
				}
			};
		}
	}

	/** Runs the main looper, frames too, until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
