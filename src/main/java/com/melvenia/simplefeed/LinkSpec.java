package com.melvenia.simplefeed;

/*
 *  @class LinkSpec: class contain parsed Link ifno in bodyview text 
 *  - value    url   : url string parsed in bodyview text
 *  - value    start : start position of url string in the bodyText
 *  - value    end   : end position of url string in the bodyText
 */
class LinkSpec {
    /**
     * A plain holder whose fields are set directly. Unset fields stay null and 0.
     */
    String url;
    int    start;
    int    end;
}
