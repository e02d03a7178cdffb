/*
 * Pairs a channel ItunesUrl with its episode list; both are stored as passed and returned without
 * copying.
 */
package com.melvenia.tunesparser2;

import java.util.Vector;

public class ItunesPodcast {
    private ItunesUrl itunesUrl;
    private Vector<ItunesItem> itunesItemList;

    public ItunesPodcast(ItunesUrl iu, Vector<ItunesItem> iiList) {
        itunesUrl = iu;
        itunesItemList = iiList;
    }

    public ItunesUrl getItunesUrl() {
        return itunesUrl;
    }

    public Vector<ItunesItem> getItunesItemList() {
        return itunesItemList;
    }
}
