package com.melvenia.httpactivity2;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client a DownloadActivity runs its requests on.
 */
public class HttpClientWrapper extends DefaultHttpClient {
}
