/*
 * Stand-in for the servers the app reads and that can't be had here: the podcast store
 * (itunes.apple.com: top-genre, genre and podcast pages), the podcasts' RSS feeds and their
 * artwork. An HTTP server on loopback that builds each page and feed from stubs/catalogue.tsv and
 * serves the artwork in stubs/files. It answers whatever host a request names, so the store's
 * fixed address reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<its port>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves store pages, RSS feeds and artwork over HTTP on a loopback port that the system picks,
 * routing each request by its path alone. The constructor loads the catalogue before the server
 * starts, skipping blank lines and lines starting with #, so every page and feed is built from
 * those rows through rows() and findChannel(). A path that matches no pattern, an unknown id, a
 * non-podcast id on a podcast page or a missing art file gets a 404 with no body. Episode dates
 * are read as UTC and then written as pubDate or dc:date, or left out, according to the episode's
 * eighth field, in the Asia/Seoul zone. A podcast's feed is encoded in one charset from its row
 * while declaring another from its row.
 */
public class StoreStandIn {
    public static final String STORE = "http://itunes.apple.com";
    public static final String FEEDS = "http://feeds.example.com";
    public static final String MEDIA = "http://media.example.com";

    private static final Path HOME = Paths.get("stubs");
    private static final Pattern TOP_GENRE = Pattern.compile("/(\\w+)/genre/id1301");
    private static final Pattern GENRE = Pattern.compile("/(\\w+)/genre/[^/]+/id(\\d+)");
    private static final Pattern PODCAST = Pattern.compile("/(\\w+)/podcast/[^/]+/id(\\d+)");
    private static final Pattern FEED = Pattern.compile("/feed/(\\d+)\\.xml");
    private static final Pattern ART = Pattern.compile("/art/([\\w.]+)");

    /** The catalogue's rows, each split at its tabs: genre, podcast, feed and episode rows. */
    public final List<String[]> catalogue = new ArrayList<String[]>();
    private final HttpServer server;

    private StoreStandIn() throws IOException {
        for (String line : Files.readAllLines(HOME.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#"))
                catalogue.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static StoreStandIn start() throws IOException {
        return new StoreStandIn();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, for callers that don't go through the proxy. */
    public String local(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Rows of one kind whose field at the given index has the given value (any, for -1). */
    public List<String[]> rows(String kind, int index, String value) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] row : catalogue) {
            if (row[0].equals(kind) && (index < 0 || row[index].equals(value)))
                rows.add(row);
        }
        return rows;
    }

    /** The media address of an episode row, or "" for a text entry. */
    public static String mediaUrl(String[] episode) {
        return episode[5].equals("-") ? "" : MEDIA + "/media/" + episode[1] + "/" + episode[5];
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/html; charset=UTF-8";
        Matcher m;
        if ((m = TOP_GENRE.matcher(path)).matches()) {
            body = topGenrePage(m.group(1)).getBytes(StandardCharsets.UTF_8);
        } else if ((m = GENRE.matcher(path)).matches()) {
            body = genrePage(m.group(1), m.group(2)).getBytes(StandardCharsets.UTF_8);
        } else if ((m = PODCAST.matcher(path)).matches()) {
            String[] podcast = findChannel(m.group(2));
            if (podcast != null && podcast[0].equals("podcast"))
                body = podcastPage(podcast).getBytes(StandardCharsets.UTF_8);
        } else if ((m = FEED.matcher(path)).matches()) {
            String[] channel = findChannel(m.group(1));
            if (channel != null) {
                boolean podcast = channel[0].equals("podcast");
                // a podcast's feed goes out in its own charset, whatever its XML declares
                body = feed(channel, podcast ? channel[7] : "UTF-8").getBytes(Charset.forName(podcast ? channel[6] : "UTF-8"));
                type = "application/rss+xml";
            }
        } else if ((m = ART.matcher(path)).matches() && Files.exists(HOME.resolve("files").resolve(m.group(1)))) {
            body = Files.readAllBytes(HOME.resolve("files").resolve(m.group(1)));
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String[] findChannel(String id) {
        for (String[] row : catalogue) {
            if ((row[0].equals("podcast") || row[0].equals("feed")) && row[1].equals(id))
                return row;
        }
        return null;
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }

    private String topGenrePage(String country) {
        StringBuilder page = new StringBuilder("<html><body><h1>Podcasts</h1><ul>");
        for (String[] genre : rows("genre", -1, null)) {
            page.append("<li><a class=\"top-level-genre\" href=\"").append(STORE).append('/').append(country)
                    .append("/genre/podcasts-").append(slug(genre[2])).append("/id").append(genre[1]).append("\">")
                    .append(escape(genre[2])).append("</a></li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private String genrePage(String country, String genreId) {
        StringBuilder page = new StringBuilder("<html><body><div id=\"selectedcontent\"><ul>");
        for (String[] podcast : rows("podcast", 2, genreId)) {
            page.append("<li><a href=\"").append(STORE).append('/').append(country).append("/podcast/")
                    .append(slug(podcast[3])).append("/id").append(podcast[1]).append("\">")
                    .append(escape(podcast[3])).append("</a></li>");
        }
        return page.append("</ul></div></body></html>").toString();
    }

    private String podcastPage(String[] podcast) {
        StringBuilder page = new StringBuilder("<html><body><div class=\"lockup product podcast\">")
                .append("<img class=\"artwork\" src=\"").append(STORE).append("/art/").append(podcast[5])
                .append("\"><h1>").append(escape(podcast[3])).append("</h1></div><table>");
        int index = 1;
        for (String[] episode : rows("episode", 1, podcast[1])) {
            String media = mediaUrl(episode);
            page.append("<tr class=\"podcast-episode\" ")
                    .append(media.endsWith(".mp4") ? "video-preview-url" : "audio-preview-url").append("=\"")
                    .append(media).append("\" preview-title=\"").append(escape(episode[3]))
                    .append("\" preview-album=\"").append(escape(podcast[3]))
                    .append("\" preview-artist=\"").append(escape(podcast[4]))
                    .append("\" preview-duration=\"").append(episode[6]).append("\">")
                    .append("<td class=\"index\">").append(index++).append("</td>")
                    .append("<td class=\"name\">").append(escape(episode[3])).append("</td>")
                    .append("<td class=\"description\">").append(escape(episode[4])).append("</td>")
                    .append("<td class=\"date\" sort-value=\"").append(episode[2], 0, 10).append("\">")
                    .append(episode[2], 0, 10).append("</td><td class=\"price\">Free</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    private String feed(String[] channel, String declared) {
        boolean podcast = channel[0].equals("podcast");
        String title = podcast ? channel[3] : channel[2];
        String author = podcast ? channel[4] : channel[3];
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(declared).append("\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>\n")
                .append("<title>").append(escape(title)).append("</title>\n")
                .append("<description>").append(escape(podcast ? channel[8] : channel[4])).append("</description>\n");
        if (podcast)
            rss.append("<itunes:image href=\"").append(FEEDS).append("/art/").append(channel[5]).append("\"/>\n");
        for (String[] episode : rows("episode", 1, channel[1])) {
            Date date = parse(episode[2]);
            rss.append("<item><title>").append(escape(episode[3])).append("</title>")
                    .append("<description>").append(escape(episode[4])).append("</description>")
                    .append("<link>").append(FEEDS).append("/posts/").append(slug(episode[3])).append("</link>")
                    .append("<author>").append(escape(author)).append("</author>");
            if (episode[7].equals("pubDate"))
                rss.append("<pubDate>").append(format("EEE, dd MMM yyyy HH:mm:ss Z", date)).append("</pubDate>");
            else if (episode[7].equals("dc:date"))
                rss.append("<dc:date>").append(format("yyyy-MM-dd'T'HH:mm:ssXXX", date)).append("</dc:date>");
            String media = mediaUrl(episode);
            if (!media.isEmpty()) {
                // the size of the episode as a 128 kbit/s file
                rss.append("<enclosure url=\"").append(media).append("\" length=\"")
                        .append(Long.parseLong(episode[6]) * 16).append("\" type=\"")
                        .append(media.endsWith(".mp4") ? "video/mp4" : "audio/mpeg").append("\"/>")
                        .append("<itunes:duration>").append(Long.parseLong(episode[6]) / 1000).append("</itunes:duration>");
            }
            rss.append("</item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** An episode's date, written in the catalogue as yyyy-MM-dd HH:mm in UTC. */
    public static Date parse(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(date);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
