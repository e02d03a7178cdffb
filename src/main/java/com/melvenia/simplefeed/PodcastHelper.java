package com.melvenia.simplefeed;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.melvenia.tunesparser2.ItunesItem;

import java.io.File;
import java.util.GregorianCalendar;

public class PodcastHelper {

    public static GregorianCalendar getTodayDateGC() {
        return new GregorianCalendar();
    }

    /**
     * The MIME type of the URL's file extension, or null when none is known.
     */
    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * A millisecond string as m:ss, or h:mm:ss from an hour up. Text that is not a number comes
     * back as it is.
     */
    public static String getFormattedTimeFromMills(String mills) {
        long seconds;
        try {
            seconds = Long.parseLong(mills.trim()) / 1000;
        } catch (NumberFormatException e) {
            return mills;
        }
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0)
            return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%d:%02d", m, s);
    }

    /**
     * Looks for the file DownloadManagerWrapper.enqueItem saves the episode under: the media URL's
     * last path segment in the given folder.
     */
    public static boolean isItemDownloaded(ItunesItem ii, String folder) {
        String saveFileName = Uri.parse(ii.getMediaUrl()).getLastPathSegment();
        return new File(folder + "/" + saveFileName).exists();
    }
}
