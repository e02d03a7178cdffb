/*
 * Describes one browsable address, such as a genre page, a search, a podcast or a feed. It holds a
 * title, a description and a type code, two dates and counters for total and new items. getClone
 * makes a title-cleaned copy. The two comparators order entries by title or by new-item count.
 */
package com.melvenia.tunesparser2;

import com.melvenia.simplefeed.PodcastHelper;

import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class ItunesUrl {
    /**
     * Type codes: the ItunesUrl constructors and setType store any int without checking it against
     * this list.
     */
    public final static int TOP_GENRE = 1;
    public final static int GENRE = 2;
    public final static int ITEM = 3;
    public final static int PAGE = 4;
    public final static int SEARCH = 5;
    public final static int PODCAST = 6;
    public final static int FEED = 7;
    public final static int DUMMY = 8;

    private String url;
    private String title;
    private String description;
    private int type;

    /**
     * Both fields are package-visible, so other classes in this package can read or replace them
     * directly.
     */
    GregorianCalendar recentDate;
    GregorianCalendar compareDate;

    /**
     * Both counters start at zero in every constructor; the dec methods stop at zero, while the
     * add and inc methods have no upper limit.
     */
    private int count;
    private int newItemCount;

    /**
     * Title and description stay null and type stays 0, which matches none of the constants.
     */
    public ItunesUrl(String url) {
        this.url = url;
        recentDate = PodcastHelper.getTodayDateGC();
        compareDate = PodcastHelper.getTodayDateGC();
        count = 0;
        newItemCount = 0;
    }

    public ItunesUrl(String title, String url, int type) {
        this.url = url;
        this.title = title;
        this.description = "";
        this.type = type;
        this.recentDate = PodcastHelper.getTodayDateGC();
        this.compareDate = PodcastHelper.getTodayDateGC();
        count = 0;
        newItemCount = 0;
    }

    /**
     * Both fields refer to the same calendar object, so a change through one also shows through
     * the other.
     */
    public ItunesUrl(String title, String url, int type, GregorianCalendar date) {
        this.url = url;
        this.title = title;
        this.type = type;
        this.recentDate = date;
        this.compareDate = date;
        count = 0;
        newItemCount = 0;
    }

    public ItunesUrl(String title, String url, int type, GregorianCalendar date, GregorianCalendar compareDate) {
        this.url = url;
        this.title = title;
        this.type = type;
        this.recentDate = date;
        this.compareDate = compareDate;
        count = 0;
        newItemCount = 0;
    }

    public ItunesUrl(String title, String url, String description, int type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.recentDate = PodcastHelper.getTodayDateGC();
        this.compareDate = PodcastHelper.getTodayDateGC();
        count = 0;
        newItemCount = 0;
    }

    public ItunesUrl(String title, String url, String description, int type, GregorianCalendar recentDate, GregorianCalendar compareDate) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.recentDate = recentDate;
        this.compareDate = compareDate;
        count = 0;
        newItemCount = 0;
    }

    public void changeDefaultType() {
        this.type = GENRE;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * String.hashCode can be negative, so the result may begin with "-", for example "-12345".
     */
    public String getHashUrl() {
        return Integer.toString(url.hashCode());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public GregorianCalendar getRecentDate() {
        return recentDate;
    }

    public String getRecentDateString() {
        Date d = recentDate.getTime();

        return d.toLocaleString();
    }

    public GregorianCalendar getCompareDate() {
        return compareDate;
    }

    public void setRecentDate(GregorianCalendar s) {
        this.recentDate = s;
    }

    public void setCompareDate(GregorianCalendar s) {
        this.compareDate = s;
    }

    public int getItemCount() {
        return count;
    }

    public void setitemCount(int count) {
        this.count = count;
    }

    public void addItemCount(int count) {
        this.count += count;
    }

    public void incItemCount() {
        this.count += 1;
    }

    public void decItemCount() {
        if (this.count > 0)
            this.count -= 1;
    }

    public int getNewItemCount() {
        return newItemCount;
    }

    public void addNewItemCount(int count) {
        this.newItemCount += count;
    }

    public void setNewItemCount(int count) {
        this.newItemCount = count;
    }

    public void decNewItemCount() {
        if (this.newItemCount > 0)
            this.newItemCount -= 1;
    }

    public void incNewItemCount() {
        this.newItemCount += 1;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Tags are removed from the title, so "<b>Tech</b> Talk" becomes "Tech Talk". The copy has a
     * null description and zero counts, and it shares the same calendar objects. A null title
     * throws.
     */
    public ItunesUrl getClone() {
        return new ItunesUrl(title.replaceAll("<[^>]+>", ""), url, type, recentDate, compareDate);
    }

    /**
     * A non-static inner class, so creating it needs an ItunesUrl instance; it orders titles the
     * same way as the top-level ChannelTitleComparator.
     */
    class ChannelTitleComparator implements Comparator<ItunesUrl> {

        @Override
        public int compare(ItunesUrl iu1, ItunesUrl iu2) {
            String iu1Title = iu1.getTitle();
            String iu2Title = iu2.getTitle();

            return iu1Title.compareTo(iu2Title);
        }
    }

    /**
     * Ascending by new-item count: 3 compared with 5 gives -1, so channels with fewer new items
     * come first.
     */
    class NewItemCountComparator implements Comparator<ItunesUrl> {
        @Override
        public int compare(ItunesUrl iu1, ItunesUrl iu2) {
            int iu1NewItemCount = iu1.getNewItemCount();
            int iu2NewItemCount = iu2.getNewItemCount();

            return iu1NewItemCount > iu2NewItemCount ? 1 : (iu1NewItemCount < iu2NewItemCount ? -1 : 0);
        }
    }
}
