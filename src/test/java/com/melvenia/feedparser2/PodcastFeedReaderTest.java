/*
 * Reads feed files from the store started once for the class and checks what
 * PodcastFeedReader.readPodcastFromUrl fills in: the channel's title and description on the
 * ItunesUrl passed in, and each episode's fields. A SEARCH entry takes its title from the feed
 * while a FEED entry keeps its subscribed title. A feed that is not there raises a
 * RuntimeException.
 */
package com.melvenia.feedparser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.melvenia.tunesparser2.ItunesItem;
import com.melvenia.tunesparser2.ItunesPodcast;
import com.melvenia.tunesparser2.ItunesUrl;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StoreStandIn;

public class PodcastFeedReaderTest {
    private static StoreStandIn store;

    @BeforeClass
    public static void startStore() throws Exception {
        store = StoreStandIn.start();
    }

    @AfterClass
    public static void stopStore() {
        store.stop();
    }

    @Test
    public void readsAFeedWithItsEpisodesAndDropsTheUndatedOne() {
        // store.local gives the address of a path on the store; the empty title is filled from the
        // feed.
        ItunesUrl iu = new ItunesUrl("", store.local("/feed/201.xml"), ItunesUrl.SEARCH);
        ItunesPodcast podcast = PodcastFeedReader.readPodcastFromUrl(iu);

        // The podcast holds the very ItunesUrl passed in, so the title and description checks read
        // the caller's object.
        assertSame(iu, podcast.getItunesUrl());
        assertEquals("Byte Talk", iu.getTitle());
        assertEquals("Weekly talk about software and hardware", iu.getDescription());
        Vector<ItunesItem> items = podcast.getItunesItemList();
        // Three episodes remain; by the test's name, the feed's episode without a date is not
        // among them.
        assertEquals(3, items.size());
        ItunesItem chips = items.get(0);
        assertEquals("Chips and caches", chips.getTitle());
        assertEquals("How caches make chips fast", chips.getDescription());
        assertEquals(StoreStandIn.parse("2014-03-05 10:00"), chips.getGC().getTime());
        assertEquals("http://media.example.com/media/201/chips.mp3", chips.getMediaUrl());
        assertEquals(Long.toString(1830000L * 16), chips.getDuration());
        assertEquals("http://feeds.example.com/art/byte.png", chips.getArtworkUrl());
        assertEquals("Byte Talk", chips.getChannelTitle());
        assertEquals("Ann Coder", chips.getAuthor());
        // the third one carries a Dublin Core date
        assertEquals("Keyboards", items.get(2).getTitle());
        // The Dublin Core date must read to the same instant the matching RFC 822 text would.
        assertEquals(StoreStandIn.parse("2014-02-26 09:30"), items.get(2).getGC().getTime());
    }

    @Test
    public void readsAFeedWhoseDeclaredEncodingIsWrong() {
        ItunesUrl iu = new ItunesUrl("", store.local("/feed/204.xml"), ItunesUrl.SEARCH);
        Vector<ItunesItem> items = PodcastFeedReader.readPodcastFromUrl(iu).getItunesItemList();

        // The text must come out right even though the feed declares a different encoding.
        assertEquals("서울 미술 이야기", iu.getTitle());
        assertEquals("작은 미술관 방문기", items.get(0).getTitle());
    }

    @Test
    public void aTextFeedKeepsItsSubscribedTitleAndHasNoMedia() {
        ItunesUrl iu = new ItunesUrl("My letters", store.local("/feed/301.xml"), ItunesUrl.FEED);
        ItunesItem entry = PodcastFeedReader.readPodcastFromUrl(iu).getItunesItemList().get(1);

        // A FEED entry that has a title keeps it instead of taking the feed's.
        assertEquals("My letters", iu.getTitle());
        // An entry without media has an empty media url, type FEED and duration "0", while its
        // link is kept for opening.
        assertEquals("", entry.getMediaUrl());
        assertEquals(ItunesUrl.FEED, entry.getType());
        assertEquals("0", entry.getDuration());
        assertEquals("http://feeds.example.com/posts/on-walks", entry.getLink());
    }

    @Test
    public void aMissingFeedIsReported() {
        try {
            PodcastFeedReader.readPodcastFromUrl(new ItunesUrl(store.local("/feed/999.xml")));
            fail();
        } catch (RuntimeException e) {
            // The message must be exactly "File Not Found".
            assertEquals("File Not Found", e.getMessage());
        }
    }
}
