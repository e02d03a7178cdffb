package com.melvenia.simplefeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.melvenia.tunesparser2.ItunesUrl;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StoreStandIn;

/**
 * The start (see README): the stand-in store, then the launcher activity under Robolectric, the
 * host here, as a user opens it. Only the device's part is done here: the SD card mounted, the
 * stand-in's media known to the media player, the proxy setting. It prints what the first screen
 * lists and writes its screenshot to target/first-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandIn.DeviceDownloadManager.class)
public class PodcastLauncher {

	@Test
	public void launch() throws Exception {
		StoreStandIn store = StandIn.start();
		for (String[] episode : store.rows("episode", -1, null)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StoreStandIn.mediaUrl(episode)),
					new ShadowMediaPlayer.MediaInfo(Integer.parseInt(episode[6]), 0));
		}

		PodcastMainActivity activity = Robolectric.buildActivity(PodcastMainActivity.class).setup().get();
		ListView directory = (ListView) activity.findViewById(R.id.top_genre_list);
		StandIn.waitFor(() -> directory.getChildCount() > 0);

		System.out.println("First screen of " + activity.getString(R.string.app_name) + ":");
		for (int i = 0; i < directory.getCount(); i++)
			System.out.println("  " + ((ItunesUrl) directory.getItemAtPosition(i)).getTitle());

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/first-screen.png");
	}
}
