/*
 * Holds one feed or podcast episode: its text, publish date, channel, media and artwork URLs and
 * duration, plus new and keep flags. Its date methods format the stored calendar for list rows.
 * getDateCompateString turns the gap to a reference time into a coarse label. compareTo sorts the
 * newest items first. getType decides between FEED and PODCAST from whether a media URL is
 * present.
 */
package com.melvenia.tunesparser2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ItunesItem implements Comparable<ItunesItem> {

    private String title;
    private String description;
    private GregorianCalendar gregorianCalendar;
    private String channelTitle;
    private String channelUrl;
    private String mediaUrl;
    private String duration;
    private String artworkUrl;
    private String link;
    private String author;

    /**
     * The same name is also used by a local variable in getDateCompateString, and that local hides
     * this field there.
     */
    private String datediff = null;

    /**
     * Both flags start false in the constructor and change only through the set and clear methods
     * below.
     */
    private boolean isNewItem;
    private boolean isKeepItem;

    public ItunesItem(String title, String description, GregorianCalendar gc,
                      String channelTitle, String channelUrl, String artworkUrl, String mediaUrl, String durationMills, String link) {
        this.title = title;
        this.description = description;
        this.gregorianCalendar = gc;
        this.channelTitle = channelTitle;
        this.channelUrl = channelUrl;
        this.artworkUrl = artworkUrl;
        this.mediaUrl = mediaUrl;
        this.duration = durationMills;
        this.link = link;

        isNewItem = false;
        isKeepItem = false;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDateLocaleString() {
        Date d = gregorianCalendar.getTime();

        return d.toLocaleString();
    }

    public String getDateGMTString() {
        Date d = gregorianCalendar.getTime();

        return d.toGMTString();
    }

    /**
     * Date.getYear counts from 1900 and months start at zero, so 7 March 2015 gives 115 - 100 = 15
     * and 2 + 1 = 3, which formats as "15.03.07".
     */
    public String getDate() {
        Date d = gregorianCalendar.getTime();

        int y = d.getYear();
        int m = d.getMonth();
        int day = d.getDate();

        return String.format("%02d.%02d.%02d", y - 100, m + 1, day);
    }

    public String getTime() {
        Date d = gregorianCalendar.getTime();

        int hour = d.getHours();
        int min = d.getMinutes();

        return String.format("%02d:%02d", hour, min);
    }

    /**
     * Both times become approximate minute counts with every year taken as 365 days, and the gap
     * is then bucketed with integer division. For example, 90 minutes gives "1 Hour" and 10 days
     * (14400 minutes) gives 14400 / 10080 = "1 Week". An item later than today gives a negative
     * gap, which falls into the first branch as "-N Min".
     */
    public String getDateCompateString(GregorianCalendar today) {
        int c_min = today.get(Calendar.YEAR) * 24 * 60 * 365 + today.get(Calendar.DAY_OF_YEAR) * 24 * 60 + today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
        int i_min = gregorianCalendar.get(Calendar.YEAR) * 24 * 60 * 365 + gregorianCalendar.get(Calendar.DAY_OF_YEAR) * 24 * 60 + gregorianCalendar.get(Calendar.HOUR_OF_DAY) * 60 + gregorianCalendar.get(Calendar.MINUTE);

        int diff_min = c_min - i_min;

        String datediff;
        if (diff_min < 60) {
            datediff = Integer.toString(diff_min) + " Min";
        } else if (diff_min < 24 * 60) {
            datediff = Integer.toString(diff_min / 60) + " Hour";
        } else if (diff_min < 7 * 24 * 60) {
            datediff = Integer.toString(diff_min / (24 * 60)) + " Day";
        } else if (diff_min < 30 * 24 * 60) {
            datediff = Integer.toString(diff_min / (7 * 24 * 60)) + " Week";
        } else if (diff_min < 365 * 24 * 60) {
            datediff = Integer.toString(diff_min / (30 * 24 * 60)) + " Month";
        } else {
            datediff = Integer.toString(diff_min / (365 * 24 * 60)) + " Year";
        }

        return datediff;
    }

    /**
     * Returns a copy, so a caller that changes the calendar does not alter this item's date or its
     * sort position.
     */
    public GregorianCalendar getGC() {
        return (GregorianCalendar) this.gregorianCalendar.clone();
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    /**
     * Replaces each of | ? * < " : > + [ ] / ' with an underscore, so "News: A/B" becomes "News_
     * A_B". The recent-items adapter uses the result as a folder name under the media path.
     */
    public String getSafeChannelTitle() {
        return channelTitle.replaceAll("[|\\?\\*\\<\":\\>\\+\\[\\]/']", "_");
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getDuration() {
        return duration;
    }

    public String getLink() {
        return link;
    }

    /**
     * An empty or whitespace-only media URL means a text feed entry; any other value counts as a
     * podcast. A null media URL throws.
     */
    public int getType() {
        if (mediaUrl.trim().isEmpty())
            return ItunesUrl.FEED;
        else
            return ItunesUrl.PODCAST;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setNewItem() {
        isNewItem = true;
    }

    public void clearNewItem() {
        isNewItem = false;
    }

    public boolean isNewItem() {
        return isNewItem;
    }

    public void setKeepItem() {
        isKeepItem = true;
    }

    public void clearKeepItem() {
        isKeepItem = false;
    }

    public boolean isKeepItem() {
        return isKeepItem;
    }

    /**
     * Compares the argument to this item rather than the reverse, which sorts collections newest
     * first.
     */
    @Override
    public int compareTo(ItunesItem o) {
        return o.gregorianCalendar.compareTo(this.gregorianCalendar);
    }
}
