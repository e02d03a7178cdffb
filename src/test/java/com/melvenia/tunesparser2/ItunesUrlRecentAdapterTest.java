/*
 * Checks how the recent-channels adapter finds a channel's icon. On the first bind, artwork saved
 * under the channel's hash name yields a copy in the favicon folder. Later binds use that copy
 * even after the artwork is gone, and fall back to the artwork when the copy cannot be decoded.
 * The binds share files on disk, so the steps must run in this order.
 */
package com.melvenia.tunesparser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.melvenia.simplefeed.PodcastApplication;
import com.melvenia.simplefeed.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItunesUrlRecentAdapterTest {

    @Test
    public void squareArtworkLeavesItsIconInTheFaviconFolderForTheNextBind() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PodcastApplication app = (PodcastApplication) RuntimeEnvironment.getApplication();
        ItunesUrl channel = new ItunesUrl("Byte Talk", "http://feeds.example.com/feed/201.xml", ItunesUrl.PODCAST);
        File artwork = new File(app.getArtworkPath(), channel.getHashUrl());
        // Files.copy without a replace option throws if the target exists, so the artwork is
        // deleted before it is copied in again below.
        Files.copy(Paths.get("stubs/files/byte.png"), artwork.toPath());
        Vector<ItunesUrl> channels = new Vector<ItunesUrl>();
        channels.add(channel);
        ItunesUrlRecentAdapter adapter = new ItunesUrlRecentAdapter(app, R.layout.itunesurl_recent, channels);

        adapter.getView(0, null, null);
        assertTrue(new File(app.getFaviconPath(), channel.getHashUrl()).exists());
        // A relative path names the working directory, so this checks the icon was written only to
        // the favicon folder.
        assertFalse(new File(channel.getHashUrl()).exists());

        assertTrue(artwork.delete());
        View row = adapter.getView(0, null, null);
        ImageView icon = (ImageView) row.findViewById(R.id.mypodcast_channel_img);
        // -1 means the drawable was not built from a resource. The row therefore shows a decoded
        // bitmap, which can only come from the cached copy now that the artwork is deleted.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(app.isFaviconCached(channel.getHashUrl()));

        // an icon copy that cannot be read gives way to the artwork, scaled again
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(new File(app.getFaviconPath(), channel.getHashUrl()).toPath(), new byte[0]);
        Files.copy(Paths.get("stubs/files/byte.png"), artwork.toPath());
        icon = (ImageView) adapter.getView(0, null, null).findViewById(R.id.mypodcast_channel_img);
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }
}
