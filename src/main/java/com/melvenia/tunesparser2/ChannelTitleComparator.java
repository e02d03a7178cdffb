/*
 * Orders ItunesUrl objects by title with case-sensitive String.compareTo, so a null title on
 * either side throws NullPointerException.
 */
package com.melvenia.tunesparser2;

import java.util.Comparator;

public class ChannelTitleComparator implements Comparator<ItunesUrl> {

    @Override
    public int compare(ItunesUrl iu1, ItunesUrl iu2) {
        String iu1Title = iu1.getTitle();
        String iu2Title = iu2.getTitle();

        return iu1Title.compareTo(iu2Title);
    }
}
