/*
 * Runs a DownloadActivity subclass under Robolectric and checks the order of the UI messages it
 * sends and the page it hands over, for a GET, a POST and an unreachable address. PageActivity
 * puts in a handler that only records message codes, and its onDownloadCompleted stores the page
 * so the test can poll for it with StandIn.waitFor.
 */
package com.melvenia.httpactivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.melvenia.simplefeed.StandIn;

import standin.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /** A page downloader as an app writes one: it records what the UI is told. */
    public static class PageActivity extends DownloadActivity {
        /**
         * message.what of each message, in the order the handler received them.
         */
        final List<Integer> messages = new ArrayList<Integer>();
        String html;

        @Override
        protected void setThreadUIHandler() {
            // Built on the main looper; the callback returns the true from add, so each message
            // counts as handled.
            threadUiHandler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        }

        @Override
        protected void onDownloadCompleted(String html) {
            this.html = html;
        }
    }

    @Test
    public void getAndPostHandTheirPageToTheSubclass() throws Exception {
        StoreStandIn store = StandIn.start();
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        activity.startHttpGetDownload(store.local("/us/genre/id1301"));
        // The download runs off the test thread, so the test waits until the page arrives.
        StandIn.waitFor(() -> activity.html != null);
        assertTrue(activity.html.contains("top-level-genre\" href=\"http://itunes.apple.com/us/genre/podcasts-arts/id1301\">Arts"));
        // A success sends only START and then COMPLETED.
        assertEquals(Arrays.asList(DownloadActivity.UI_DOWNLOAD_START, DownloadActivity.UI_DOWNLOAD_COMPLETED), activity.messages);

        // Cleared so the next wait ends only on the POST's page.
        activity.html = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("term", "byte"));
        activity.startHttpPostDownload(store.local("/kr/genre/id1301"), form);
        StandIn.waitFor(() -> activity.html != null);
        assertTrue(activity.html.contains("http://itunes.apple.com/kr/genre/podcasts-technology/id1318"));
    }

    @Test
    public void anUnreachableAddressGivesError() throws Exception {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        // Nothing listens on port 1 of the loopback address, so the connection fails.
        activity.startHttpGetDownload("http://127.0.0.1:1/");
        StandIn.waitFor(() -> activity.messages.size() == 3);
        // A failure sends ERROR between START and COMPLETED without calling onDownloadCompleted,
        // so html stays null.
        assertEquals(Arrays.asList(DownloadActivity.UI_DOWNLOAD_START, DownloadActivity.UI_DOWNLOAD_ERROR,
                DownloadActivity.UI_DOWNLOAD_COMPLETED), activity.messages);
        assertNull(activity.html);
    }
}
