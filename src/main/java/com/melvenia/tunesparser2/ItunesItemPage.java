/*
 * Declares an empty type with only a no-argument constructor and no state.
 */
package com.melvenia.tunesparser2;

public class ItunesItemPage {
    public ItunesItemPage() {
    }
}
