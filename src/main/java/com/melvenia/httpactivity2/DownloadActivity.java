package com.melvenia.httpactivity2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Subclasses provide the UI handler and receive the downloaded page through onDownloadCompleted,
 * which is posted to that handler rather than called on the download thread.
 */
public abstract class DownloadActivity extends Activity {
    private static final String    TAG = "DownloadActivity";
    private static final int       HTTP_GET = 1;
    private static final int       HTTP_POST = 2;
    
    private ProgressDialog         downloadProgressDialog;      // show dialog duration while downloading html
    private HttpClientWrapper      httpclient;                  // httpclient instant
    private HttpRequestThread      requestThread;               // thread for downloading html
    
    // message parse for updating UI from the downloading thread
    protected static final int     UI_DOWNLOAD_START = 1;        // message      : start downloading
    protected static final int     UI_DOWNLOAD_COMPLETED = 2;    // mseeage      : completed downloading
    protected static final int     UI_DOWNLOAD_ERROR = 3;        // message      : occur errors in download thread
    
    protected Handler              threadUiHandler;	            // handler message rising ui events 
    private final AtomicBoolean    isDownloading = new AtomicBoolean(false); // flag for know downloading thread is running
    
    /**
     * The client is built before setThreadUIHandler so a subclass can start a download from there.
     * threadUiHandler must be set before any download starts, because run() uses it without a null
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // create http. client instant
        httpclient = new HttpClientWrapper();
        
        // let the subclass create the handler through which the download thread updates the UI
        setThreadUIHandler();
        
    }
    
    /*
     * Start downloading HTTP page thread by the defined way.
     *  (1) startHttpGetDownload    : use HTTP GET for downloading HTML page
     *  (2) startHttpPostDownload   : use HTTP POST for downloading HTML page
     * 
     * @param addr          : URL address of HTML page to download
     * @param nvps          : name & value pairs for POST method.
     */
    protected void startHttpGetDownload(final String addr) { 
        // create a thread for downloading htmlpage
        try {
            // On a malformed address no thread starts and the UI is told of the error.
            requestThread = new HttpRequestThread(addr, HTTP_GET, null);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            threadUiHandler.sendEmptyMessage(UI_DOWNLOAD_ERROR);
            return;
        }
        // As a daemon, the download thread does not keep the process alive on its own.
        requestThread.setDaemon(true);
        requestThread.start();
    }
    
    
    protected void startHttpPostDownload(final String addr, final List<NameValuePair> nvps) {
        // create a thread for downloading htmlpage
        try {
            requestThread = new HttpRequestThread(addr, HTTP_POST, nvps);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            threadUiHandler.sendEmptyMessage(UI_DOWNLOAD_ERROR);
            return;
        }
        requestThread.setDaemon(true);
        requestThread.start();
    }
   
    
    /**
     * Inner, non-static class: it shares the outer activity's client, handler and isDownloading
     * flag.
     */
    class HttpRequestThread extends Thread {
        URL              url;             // the request URL to download from web
        int              requestMethod;   // HTTP Request method : HTTP_GET or HTTP_POST
        List<NameValuePair> mNvps;        // name & value pairs for POST method.
        
        HttpRequestThread(String addr, int method, List<NameValuePair> nvps) throws MalformedURLException{
            this.url = new URL(addr);     // URL address of HTML page.
            requestMethod = method;       // HTTP method (HTTP_GET or HTTP_POST)
            mNvps = nvps;
        }
        
        @Override
        public void run() {
            // If another download is still running, this thread ends at once and sends no message
            // at all.
            if (isDownloading.compareAndSet(false, true)) {
                threadUiHandler.sendEmptyMessage(UI_DOWNLOAD_START);
                
                // build the HTTP request
                String resultHtml = null;
                HttpUriRequest hRequest = null;
                boolean errorOccur = false;
                try {
                    if (requestMethod == HTTP_GET) {
                        hRequest = new HttpGet(url.toURI());
                    } else if (requestMethod == HTTP_POST) {
                        // The POST body is mNvps, form-encoded as UTF-8.
                        hRequest = new HttpPost(url.toURI());
                        ((HttpPost)hRequest).setEntity(new UrlEncodedFormEntity(mNvps, "UTF-8"));
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    
                    // Execute HTTP Request
                    HttpResponse response = httpclient.execute(hRequest);
                    HttpEntity entity = response.getEntity();
                    
                    // parsing result html
                    resultHtml = EntityUtils.toString(entity);
                } catch (Exception e) {
                    // hRequest is null when the failure happened while building the request, so
                    // there is nothing to abort.
                    if (hRequest != null) {
                        hRequest.abort();
                    }
                    errorOccur = true;
                    threadUiHandler.sendEmptyMessage(UI_DOWNLOAD_ERROR);
                } finally {
                    // COMPLETED is sent on success and on failure. On failure it is queued after
                    // ERROR. On success it is queued before the posted onDownloadCompleted, so the
                    // handler sees START, COMPLETED, then the result.
                    threadUiHandler.sendEmptyMessage(UI_DOWNLOAD_COMPLETED);
                    if (!errorOccur){
                        // The result is copied to a final local so the anonymous Runnable can
                        // capture it.
                        final String result = resultHtml;
                        threadUiHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  onDownloadCompleted(result);
                              }
                          });
                    }
                    // Cleared in finally so a later download can run even after an error.
                    isDownloading.set(false);
                }
            }
        }
    }

    /**
     * Runs on the handler's thread, and only when no exception occurred.
     */
    protected abstract void onDownloadCompleted(String html);
    
    /**
     * Must assign threadUiHandler.
     */
    protected abstract void setThreadUIHandler();
    
}
