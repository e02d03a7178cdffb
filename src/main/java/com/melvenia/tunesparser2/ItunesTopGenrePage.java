/*
 * Keeps one list of top-genre entries. Adding appends to it, refreshing replaces its contents, and
 * the getter returns the live list itself.
 */
package com.melvenia.tunesparser2;

import java.util.ArrayList;

public final class ItunesTopGenrePage {
    private ArrayList<ItunesUrl> mTopGenreList = new ArrayList<ItunesUrl>();

    public ArrayList<ItunesUrl> getTopGenreList() {
        return mTopGenreList;
    }
    
    public boolean addTopGenreList(ArrayList<ItunesUrl> itunesUrlList) {
    	return mTopGenreList.addAll(itunesUrlList);
    }
    
    /**
     * Returns false when the new list is empty, because addAll reports no change.
     */
    public boolean refreshTopGenreList(ArrayList<ItunesUrl> itunesUrlList) {
    	mTopGenreList.clear();
    	return mTopGenreList.addAll(itunesUrlList);
    }
}
