package com.melvenia.feedparser2;

import com.melvenia.tunesparser2.ItunesPodcast;
import com.melvenia.tunesparser2.ItunesUrl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mozilla.universalchardet.UniversalDetector;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Does the actual work to fetch the XML and parse it using the SAX logic.
 */
public class PodcastFeedReader {
    /**
     * Fetches and parses one feed. Every failure is rethrown as a RuntimeException with the cause
     * attached.
     */
    public static ItunesPodcast readPodcastFromUrl(ItunesUrl iu) throws RuntimeException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        // The handler tests localName, which only a namespace-aware parser reports.
        saxParserFactory.setNamespaceAware(true);

        XMLReader xmlReader;
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
        } catch (Exception e) {
            // No more hope of recovery here
            throw new RuntimeException("Could not create XML parser/reader", e);
        }
        // Never resolve external entities from the remote feed
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        URL sourceUrl;
        try {
            // Try to force RSS feed
            String url = iu.getUrl().replace("atom10", "rss20");
            // Runs after the atom10 replace, otherwise ".../atom10" would become ".../rss10"
            // instead of ".../rss20".
            url = url.replace("atom", "rss");
            sourceUrl = new URL(url);
        } catch (Exception e) {
            throw new RuntimeException("Invalid Url", e);
        }

        PodcastFeedHandler rssHandler = new PodcastFeedHandler(iu);
        xmlReader.setContentHandler(rssHandler);

        // To overcome that some feeds are missconfigured in their encoding
        // we need to detect the correct encoding before proccessing
        InputStream inputStream = null;
        try {
            URLConnection conn = sourceUrl.openConnection();
            // Ten seconds to connect, five seconds for each read on the detection pass.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);
            inputStream = conn.getInputStream();

            // Creating an instance of Universal encoding detector to detect
            // the encoding
            UniversalDetector detector = new UniversalDetector(null);
            byte[] buf = new byte[1024];
            int nread;
            // Stops when the detector is done or the stream ends.
            while ((nread = inputStream.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            inputStream.close();

            // The first stream was partly consumed by detection, so the feed is opened again from
            // the start.
            inputStream = sourceUrl.openStream();
            Reader reader;
            if (detector.getDetectedCharset() != null) {
                reader = new InputStreamReader(inputStream, detector.getDetectedCharset());
            } else {
                // UTF-8 is used when the detector reaches no answer.
                reader = new InputStreamReader(inputStream, "UTF-8");
            }
            InputSource is = new InputSource(reader);
            // Parsing fills rssHandler, which is read once parsing succeeds.
            xmlReader.parse(is);
            inputStream.close();
        } catch (SocketTimeoutException e) {
            // These catches must stay ahead of the generic Exception catch, or their messages
            // would never be used.
            throw new RuntimeException("Conntction timeout", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid character set", e);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("File Not Found", e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse feed", e);
        } finally {
            // closes the stream that was open when a step failed
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Returns the caller's ItunesUrl, now carrying the feed title and description.
        return new ItunesPodcast(rssHandler.getItunesUrl(),
                rssHandler.getItunesItemList());
    }
}
