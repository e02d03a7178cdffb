/*
 * Collects podcast episodes from an RSS-style feed as a SAX handler: startElement raises a flag
 * for the element being entered, characters appends text to the builder whose flag it finds first,
 * and endElement lowers the flag again. Closing an item turns the per-item builders into an
 * ItunesItem, choosing between alternative sources for date, description, duration and artwork,
 * and then resets those builders for the next item. Channel-level title and description are
 * written back into the shared ItunesUrl, whose title and url are also copied into every item.
 * Results are read through the getters once parsing has finished.
 */
package com.melvenia.feedparser2;

import com.melvenia.tunesparser2.ItunesItem;
import com.melvenia.tunesparser2.ItunesUrl;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the Xml reader for iTunes feed.
 */
public class PodcastFeedHandler extends DefaultHandler {
    // Main object to be returned after SAX parsing
    Vector<ItunesItem> itunesItemList = new Vector<ItunesItem>();

    // States of the reader
    boolean inChannelTitle = false;
    boolean inChannelDescription = false;
    /**
     * True between the channel image's start and end tags; it keeps the image's own title out of
     * channelTitle and lets its url element be captured into channelImageUrl.
     */
    boolean inChannelImage = false;
    boolean inChannelImageUrl = false;
    /**
     * Set while inside an item; most branches test it so that the same tag name, such as title or
     * description, goes either to the item or to the channel.
     */
    boolean inItem = false;
    boolean inItemTitle = false;
    boolean inItemDescription = false;
    boolean inItemSummary = false;
    boolean inItemPubDate = false;
    boolean inItemDcDate = false;
    boolean inItemLink = false;
    boolean inItemAuthor = false;
    boolean inItemItunesSubTitle = false;
    boolean inItemItunesSummary = false;
    boolean inItemItunesDuration = false;

    /**
     * Channel-level builders are never reset, so their text is still there for every item closed
     * later, e.g. channelImageUrl as an artwork fallback.
     */
    StringBuilder channelTitle = new StringBuilder();
    StringBuilder channelDescription = new StringBuilder();
    StringBuilder channelImageUrl = new StringBuilder();
    StringBuilder currentItemTitle = new StringBuilder();
    StringBuilder currentItemDescription = new StringBuilder();
    StringBuilder currentItemSummary = new StringBuilder();
    StringBuilder currentItemPubDate = new StringBuilder();
    StringBuilder currentItemDcDate = new StringBuilder();
    /**
     * Filled from the enclosure element's url attribute, and currentItemLength from its length
     * attribute, rather than from element text.
     */
    StringBuilder currentItemEnclosure = new StringBuilder();
    StringBuilder currentItemLength = new StringBuilder();
    StringBuilder currentItemType = new StringBuilder();
    StringBuilder currentItemLink = new StringBuilder();
    StringBuilder currentItemAuthor = new StringBuilder();
    StringBuilder currentItemItunesSubTitle = new StringBuilder();
    StringBuilder currentItemItunesSummary = new StringBuilder();
    StringBuilder currentItemItunesDuration = new StringBuilder();
    /**
     * Taken from the href attribute of a channel-level itunes:image; it is not reset per item and
     * wins over channelImageUrl as artwork.
     */
    StringBuilder itunesArtworkUrl = new StringBuilder();

    // The iTunesUrl that contains this feed, to be filled as part of the item and
    // and to reference title and url in case of failing to reach the feed
    ItunesUrl itunesUrl = null;

    /**
     * The given ItunesUrl is changed in place during parsing (title and description) and is the
     * same object that getItunesUrl returns.
     */
    public PodcastFeedHandler(ItunesUrl iu) {
        itunesUrl = iu;
    }

    /**
     * Builds a new ItunesUrl from the url; it then receives the same channel updates as an object
     * passed to the other constructor.
     */
    public PodcastFeedHandler(String url) {
        itunesUrl = new ItunesUrl(url);
    }

    /**
     * Override on characters to split on tags sometimes parses
     * multiple parts of content as separate fields
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Chunk found
        String str = new String(ch, start, length).trim();

        // Only the first flag found true in this chain receives the text, so item fields are
        // checked before channel fields. Each chunk is trimmed before being appended, and SAX may
        // deliver one element's text in several chunks, so whitespace at a chunk boundary is
        // dropped: chunks "Hello " and "world" become "Helloworld".
        if (inItemTitle)
            currentItemTitle.append(str);
        else if (inItemDescription)
            currentItemDescription.append(str);
        else if (inItemSummary)
            currentItemSummary.append(str);
        else if (inChannelTitle)
            channelTitle.append(str);
        else if (inChannelDescription)
            channelDescription.append(str);
        else if (inItemPubDate)
            currentItemPubDate.append(str);
        else if (inItemDcDate)
            currentItemDcDate.append(str);
        else if (inItemItunesSubTitle)
            currentItemItunesSubTitle.append(str);
        else if (inItemItunesSummary)
            currentItemItunesSummary.append(str);
        else if (inItemItunesDuration)
            currentItemItunesDuration.append(str);
        else if (inItemLink)
            currentItemLink.append(str);
        else if (inItemAuthor)
            currentItemAuthor.append(str);
        else if (inChannelImageUrl)
            channelImageUrl.append(str);

        super.characters(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Unprefixed tags are compared by localName, while prefixed ones such as itunes:subtitle
        // or dc:date are compared by the qualified name, because localName leaves out the prefix.
        // The first matching branch wins, so the order of these checks matters.
        if ("item".equals(localName))
            inItem = true;
        else if (inItem && "title".equals(localName))
            inItemTitle = true;
        else if (inItem && "enclosure".equals(localName)) {
            // Enclosure data arrives as attributes, so it is captured here directly instead of
            // through a flag and characters.
            currentItemEnclosure.append(attributes.getValue("url"));
            currentItemLength.append(attributes.getValue("length"));
        } else if (inItem && "description".equals(localName))
            inItemDescription = true;
        else if (inItem && "summary".equals(localName))
            inItemSummary = true;
        else if (inItem && "pubDate".equals(name))
            inItemPubDate = true;
        else if (inItem && ("dc:date".equals(name) || "a10:updated".equals(name)))
            inItemDcDate = true;
        else if (!inItem && "itunes:image".equals(name))
            itunesArtworkUrl.append(attributes.getValue("href"));
        else if (inItem && "itunes:subtitle".equals(name))
            inItemItunesSubTitle = true;
        else if (inItem && "itunes:summary".equals(name))
            inItemItunesSummary = true;
        else if (inItem && "link".equals(name))
            inItemLink = true;
        else if (inItem && "author".equals(name))
            inItemAuthor = true;
        else if (inItem && "itunes:duration".equals(name))
            inItemItunesDuration = true;
        else if (!inItem && !inChannelImage && "title".equals(localName))
            inChannelTitle = true;
        else if (!inItem && "description".equals(localName))
            inChannelDescription = true;
        else if (!inItem && "image".equals(name))
            inChannelImage = true;
        else if (!inItem && inChannelImage && "url".equals(name))
            inChannelImageUrl = true;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Closing an item is where everything collected for it becomes an ItunesItem.
        if ("item".equals(localName)) {
            // Cleared first so that later events are routed at channel level again.
            inItem = false;

            // Parsing the dates
            Date date = null;
            // pubDate text is preferred and is tried with parseRfc822DateString, then
            // parseDoublinCoreDateString, then parseETCDateString, stopping at the first non-null
            // result. dc:date or a10:updated text is used only when pubDate is empty, and is tried
            // with the Dublin Core parser first.
            if (currentItemPubDate.length() > 0) {
                // Parsing RFC822 date string
                date = DateUtil.parseRfc822DateString(currentItemPubDate.toString());
                if (date == null)
                    date = DateUtil.parseDoublinCoreDateString(currentItemPubDate.toString());
                if (date == null)
                    date = DateUtil.parseETCDateString(currentItemPubDate.toString());
            } else if (currentItemDcDate.length() > 0) {
                // Parsing Doublin Core Date String
                date = DateUtil.parseDoublinCoreDateString(currentItemDcDate.toString());
                if (date == null)
                    date = DateUtil.parseRfc822DateString(currentItemDcDate.toString());
                if (date == null)
                    date = DateUtil.parseETCDateString(currentItemDcDate.toString());
            }
            // The calendar starts at the current time and is overwritten only when a date was
            // parsed; it is used below only when date is non-null.
            GregorianCalendar gc = new GregorianCalendar();
            if (date != null)
                gc.setTime(date);

            // Deciding the description
            String description;
            // Summary text wins over description; an item with neither gets an empty string rather
            // than null.
            if (currentItemSummary.length() > 0)
                description = currentItemSummary.toString();
            else if (currentItemDescription.length() > 0)
                description = currentItemDescription.toString();
            else
                description = "";

            // getting the duration
            String duration;
            // The enclosure's length attribute is preferred over itunes:duration, and with neither
            // the value is "0"; e.g. length="12345" together with a duration of 30:00 gives
            // "12345".
            if (currentItemLength.length() > 0) {
                duration = currentItemLength.toString();
            } else if (currentItemItunesDuration.length() > 0) {
                duration = currentItemItunesDuration.toString();
            } else
                duration = Integer.toString(0);

            // Generating the objects
            String artwork;
            // The channel-level itunes:image href wins over the channel image url, and both are
            // channel data, so every item of one feed carries the same artwork.
            if (itunesArtworkUrl.length() > 0)
                artwork = itunesArtworkUrl.toString();
            else if (channelImageUrl.length() > 0)
                artwork = channelImageUrl.toString();
            else
                artwork = "";

            String enclosure;
            if (currentItemEnclosure.length() > 0)
                enclosure = currentItemEnclosure.toString();
            else
                enclosure = "";

            String link;
            if (currentItemLink.length() > 0)
                link = currentItemLink.toString();
            else
                link = "";

            // Creating the iTunesItem object
            if (date != null) {
                // Items whose date text is missing, or matched none of the three parsers, never
                // get here and are dropped. Title and url are read from itunesUrl as it stands at
                // this moment, so a channel title that appears after an item does not reach that
                // item.
                ItunesItem ii = new ItunesItem(currentItemTitle.toString(), description, gc,
                        itunesUrl.getTitle(), itunesUrl.getUrl(),
                        artwork, enclosure, duration, link);
                ii.setAuthor(currentItemAuthor.toString());
                itunesItemList.add(ii);
            }

            // Reinitiating the strings
            currentItemTitle = new StringBuilder();
            // Only the per-item builders are replaced; the channel builders and itunesArtworkUrl
            // keep their content for the next item.
            currentItemEnclosure = new StringBuilder();
            currentItemLength = new StringBuilder();
            currentItemDescription = new StringBuilder();
            currentItemSummary = new StringBuilder();
            currentItemPubDate = new StringBuilder();
            currentItemDcDate = new StringBuilder();
            currentItemLink = new StringBuilder();
            currentItemAuthor = new StringBuilder();
            currentItemItunesSubTitle = new StringBuilder();
            currentItemItunesSummary = new StringBuilder();
            currentItemItunesDuration = new StringBuilder();
        } else if (inItem && "title".equals(localName)) {
            inItemTitle = false;
        } else if (inItem && "description".equals(localName)) {
            inItemDescription = false;
        } else if (inItem && "summary".equals(localName)) {
            inItemSummary = false;
        } else if (!inItem && "title".equals(localName)) {
            // channelTitle is never cleared, so a second channel-level title is appended to the
            // first. Podcasts and feeds keep the title they already had.
            inChannelTitle = false;

            // update the stored object as this is the podcast title
            if (itunesUrl.getType() != ItunesUrl.FEED && itunesUrl.getType() != ItunesUrl.PODCAST)
                itunesUrl.setTitle(channelTitle.toString());
        } else if (!inItem && "description".equals(localName)) {
            // Unlike the title, the description is written to itunesUrl whatever its type, each
            // time a channel-level description closes.
            inChannelDescription = false;
            // update the stored object as this is the podcast description
            itunesUrl.setDescription(channelDescription.toString());
        }
        else if (inItem && "pubDate".equals(localName))
            inItemPubDate = false;
        else if (inItem && ("dc:date".equals(name) || "a10:updated".equals(name)))
            inItemDcDate = false;
        else if (inItem && "itunes:subtitle".equals(name))
            inItemItunesSubTitle = false;
        else if (inItem && "itunes:summary".equals(name))
            inItemItunesSummary = false;
        else if (inItem && "itunes:duration".equals(name))
            inItemItunesDuration = false;
        else if (inItem && "link".equals(name))
            inItemLink = false;
        else if (inItem && "author".equals(name))
            inItemAuthor = false;
        else if (!inItem && "image".equals(name))
            inChannelImage = false;
        else if (!inItem && inChannelImage && "url".equals(name))
            inChannelImageUrl = false;
        else if (!inItem && "image".equals(name))
            inChannelImage = false;
    }

    /**
     * Returns the same ItunesUrl that was given to or built in the constructor, with any channel
     * title and description applied.
     */
    public ItunesUrl getItunesUrl() {
        return itunesUrl;
    }

    /**
     * Returns the vector itself, holding in document order only those items whose date could be
     * parsed.
     */
    public Vector<ItunesItem> getItunesItemList() {
        return itunesItemList;
    }

}
