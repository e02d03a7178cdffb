/*
 * Downloads and scrapes iTunes web pages with Jsoup, or reads RSS feeds through PodcastFeedReader,
 * and turns them into ItunesUrl and ItunesItem lists. getTopGenreList and getGenreList build genre
 * link lists for browsing. getItemList routes a URL to the iTunes scraper or to the feed reader.
 * The scraper reads the artwork, episode dates, preview media URLs and durations from the page's
 * CSS classes and attributes. Every Jsoup fetch uses a 10-second timeout.
 */
package com.melvenia.tunesparser2;

import android.graphics.drawable.Drawable;

import com.melvenia.feedparser2.PodcastFeedReader;
import com.melvenia.simplefeed.PodcastHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ItunesParsingHelper {
    /**
     * %s takes the country code, so "us" gives ".../us/genre/id1301".
     */
    private static final String URL_TOPGENRE_PARSE_TEMPLATE = "http://itunes.apple.com/%s/genre/id1301";
    private static final String JSOUP_SELECT_QUERY_TOPGENRE = "a[class*=top-level-genre]";
    private static final String JSOUP_SELECT_QUERY_GENRE = "a[href*=/podcast/";

    /**
     * Lines are appended without separators, so the line breaks in the page are dropped.
     * Exceptions are swallowed, so a failure partway through returns whatever had been read by
     * then.
     */
    public static String getHtml(String url) {
        // Download HTML from a URL and return as a String.
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        StringBuilder str = null;
        try {
            HttpResponse response = client.execute(request);

            InputStream in = response.getEntity().getContent();  // Get the data in bytes

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            str = new StringBuilder();

            String line = "";

            while ((line = rd.readLine()) != null) {
                str.append(line);
            }

            in.close();
        } catch (Exception ex) {
        } finally {
            // The connection manager is shut down on success and on failure alike, which releases
            // the client's connections.
            client.getConnectionManager().shutdown();
        }

        // Nothing was read when the request failed
        return str == null ? "" : str.toString();
    }

    /**
     * URL.getContent is cast to InputStream and decoded by Drawable.createFromStream; "src" is
     * only the source name that is passed along.
     */
    public static Drawable loadImageFromUrl(String myurl) throws IOException {
        URL source = new URL(myurl);
        InputStream in = (InputStream) source.getContent();
        Drawable d = Drawable.createFromStream(in, "src");
        in.close();
        return d;
    }

    /**
     * Each entry gets type TOP_GENRE and today's date as both its recent date and its compare
     * date.
     */
    public static Vector<ItunesUrl> getTopGenreList(String country) throws IOException {
        String url = String.format(URL_TOPGENRE_PARSE_TEMPLATE, country);

        Vector<ItunesUrl> topGenreList = new Vector<ItunesUrl>();

        // The timeout is in milliseconds: 10000 ms is 10 seconds.
        int timeout = 10000;

        // Downloading data: JSoup
        Document doc = Jsoup.connect(url).timeout(timeout).get();

        Elements topgenres = doc.body().select(JSOUP_SELECT_QUERY_TOPGENRE);
        for (Element topgenre : topgenres) {
            if (topgenre.tagName().equals("a"))
                topGenreList.add(new ItunesUrl(topgenre.text(), topgenre.attr("href"), ItunesUrl.TOP_GENRE, PodcastHelper.getTodayDateGC(), PodcastHelper.getTodayDateGC()));
        }

        return topGenreList;
    }

    public static Vector<ItunesUrl> getGenreList(String url) throws IOException {
        Vector<ItunesUrl> genreList = new Vector<ItunesUrl>();

        int timeout = 10000;
        // Downloading data: JSoup
        Document doc = Jsoup.connect(url).timeout(timeout).get();

        // The page must contain an element with id "selectedcontent"; if it is missing, the select
        // below throws NullPointerException.
        Element selectedContent = doc.body().getElementById("selectedcontent");

        Elements allLinks = selectedContent.select("a[href*=/podcast/]");

        for (Element link : allLinks) {
            if (link.tagName().equalsIgnoreCase("a"))
                genreList.add(new ItunesUrl(link.text(), link.attr("href"), ItunesUrl.GENRE, PodcastHelper.getTodayDateGC(), PodcastHelper.getTodayDateGC()));
        }

        return genreList;
    }

    /**
     * Any URL that contains "itunes.apple.com", in any letter case, is scraped as an iTunes page;
     * every other URL is read as a feed.
     */
    public static Vector<ItunesItem> getItemList(ItunesUrl iu) throws IOException, RuntimeException {
        if (iu.getUrl().toLowerCase().contains("itunes.apple.com"))
            return getItemListFromItunes(iu);
        else
            return getItemListFromPodcast(iu);
    }

    public static Vector<ItunesItem> getItemListFromPodcast(ItunesUrl iu) throws RuntimeException {
        ItunesPodcast ppods = PodcastFeedReader.readPodcastFromUrl(iu);
        // The caller's ItunesUrl is changed here: its title is replaced by the title read from the
        // feed.
        iu.setTitle(ppods.getItunesUrl().getTitle());

        return ppods.getItunesItemList();
    }

    /**
     * Downloads the iTunes page of the given URL and collects its podcast episodes
     * that have a preview media URL.
     *
     * @param iu ItunesUrl data which is downloaded
     * @return ItunesItem List
     * @throws IOException
     */
    public static Vector<ItunesItem> getItemListFromItunes(ItunesUrl iu) throws IOException {
        Vector<ItunesItem> itemList = new Vector<ItunesItem>();

        int timeout = 10000;
        // Downloading data: JSoup
        Document doc = Jsoup.connect(iu.getUrl()).timeout(timeout).get();

        // Stays empty when the page has no product artwork, and every item then gets an empty
        // artwork URL.
        String artwork_url = "";

        Element body = doc.body();
        if (body != null) {
            Element artwork_image;
            Element artwork_div = body.select("div[class*=lockup product podcast]").first();
            if (artwork_div != null) {
                artwork_image = artwork_div.select("img[class*=artwork]").first();
                if (artwork_image != null) {
                    artwork_url = artwork_image.attr("src");
                }
            }
        }

        Elements tritems = body.select("tr[class*=podcast-episode]");
        if (tritems != null) {
            for (Element tritem : tritems) {
                String title = tritem.select("td[class*=name]").text();
                String description = tritem.select("td[class*=description]").text();

                Element date_item = tritem.select("td[class*=date]").first();
                // The sort-value is split on non-digits, so "2015-03-07" gives ["2015", "03",
                // "07"] and "07/03/2015" gives ["07", "03", "2015"]. In both cases the middle part
                // is the month.
                String date = date_item.attr("sort-value");
                String strdate[] = date.split("\\D");

                int year, day;

                // For example, 2015 is greater than 1000, so the first part becomes the year and
                // the last part the day; 07 is not, so the order is swapped.
                int tmpday = Integer.parseInt(strdate[0]);
                // Calendar months start at zero, so March ("03") becomes 2.
                int month = Integer.parseInt(strdate[1]) - 1;
                int tmpyear = Integer.parseInt(strdate[2]);

                // The date is either year first or day first
                if (tmpday > 1000) {
                    year = tmpday;
                    day = tmpyear;
                } else {
                    year = tmpyear;
                    day = tmpday;
                }

                // The calendar is set to local midnight on that day, because the page gives no
                // time of day.
                GregorianCalendar gc = new GregorianCalendar(year, month, day);

                String mediaurl = null;

                // An audio preview takes priority over a video preview when a row has both.
                if (tritem.hasAttr("audio-preview-url"))
                    mediaurl = tritem.attr("audio-preview-url");
                else if (tritem.hasAttr("video-preview-url"))
                    mediaurl = tritem.attr("video-preview-url");

                final String channel = tritem.attr("preview-album");
                // A search URL takes its title from the first row's album, and its type changes to
                // GENRE, so later rows skip this block. This happens before the media check, so a
                // first row without media still sets the title.
                if (iu.getType() == ItunesUrl.SEARCH) {
                    iu.changeDefaultType();
                    iu.setTitle(channel);
                }

                final String duration_msec = tritem.attr("preview-duration");

                if (mediaurl == null || mediaurl.isEmpty())
                    continue;

                // The channel title and URL come from the ItunesUrl, and the link is left empty
                // because the page gives none.
                ItunesItem ii = new ItunesItem(title, description, gc, iu.getTitle(), iu.getUrl(), artwork_url, mediaurl, duration_msec, "");
                ii.setAuthor("");
                itemList.add(ii);
            }
        }

        return itemList;
    }
}
