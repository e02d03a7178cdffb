package com.melvenia.simplefeed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melvenia.tunesparser2.ItunesItem;

import java.io.File;
import java.util.ArrayList;

public class DownloadManagerWrapper {

    DownloadManager mDownloadManager;
    Context         context;
    
    public DownloadManagerWrapper(Context context){
        this.context = context;
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    

    
    /*
     * This uses the Android Download Manager to take care of downloading the podcasts.  The status of
     * the download can be checked in the notifications bar, or in the system's list of current downloads.
     *
     * @param ii            ItunesItem instance that to enque.
     * @param dir           String of directory name for saving ItunesItem.
     * @param br            receiver registered for the download complete broadcast
     * @return value        downloadId, or -1 if the file already exists
     */
    public long          enqueItem(ItunesItem ii, String dir, BroadcastReceiver br) {
        // set variable for managing dir
        String itemUrl = ii.getMediaUrl();
        Uri fileUri = Uri.parse(itemUrl);
        String safeChannelTitle = ii.getSafeChannelTitle();
        String channelTitle = ii.getChannelTitle();
        String itemTitle = ii.getTitle();
        // Two URLs with the same last path segment map to the same file within a channel, and the
        // second is refused as existing.
        String saveFileName = fileUri.getLastPathSegment();
        long enqueId = -1;
        
        // create download request
        DownloadManager.Request req = new DownloadManager.Request(fileUri);
        // The title holds the item title and the description holds the channel title. These are
        // the columns the lookup and remove methods below compare against.
        req.setTitle(itemTitle);
        req.setDescription(channelTitle);
        
        // create sub directory for channel
        String subDir = dir + "/" + safeChannelTitle;
        File dirFile = new File(subDir);
        // The mkdirs result is not checked.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File saveFile = new File(subDir + "/" + saveFileName);
        
        // check if the file already exists
        if (saveFile.exists()) {
            String errorMsg = new StringBuilder()
                .append("Download fails : ")
                .append(itemTitle)
                .append("(")
                .append(saveFileName)
                .append(") ") 
                .append("already exists.").toString(); 
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            
        // enque download request
        } else {
            Uri destUri = Uri.fromFile(saveFile);
            req.setDestinationUri(destUri);
            req.setMimeType(PodcastHelper.getMimeTypeFromUrl(itemUrl));
            
            // get preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference stores the allowed-network bitmask as a decimal string. The default
            // is NETWORK_MOBILE | NETWORK_WIFI, i.e. 1 | 2 = "3". A non-numeric stored value makes
            // parseInt throw.
            String defaultValue = Integer.toString(DownloadManager.Request.NETWORK_MOBILE 
                                                 | DownloadManager.Request.NETWORK_WIFI);
            String downloadAllowed = sharedPref.getString("setting_download_allowed", defaultValue);
            req.setAllowedNetworkTypes(Integer.parseInt(downloadAllowed));
            
            
            // enque download work
            enqueId = mDownloadManager.enqueue(req);
            
            // set listener for download complete
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The receiver is registered on the given context on every successful enqueue. Nothing
            // here unregisters it.
            context.registerReceiver(br, filter);
        }
        
        return enqueId;
    }
    
    
    /*
     * remove the download work whose title matches the title of the given item
     * @param ii        : item whose title is looked up
     * @return value    : return true if the designed item exists in the downloadmanager 
     */
    public boolean removeItemByTitle(ItunesItem ii){
        // Scans every download the manager knows about, with an unfiltered query. Only the first
        // row whose title equals the item's title is removed.
        boolean isExist = false;
        DownloadManager.Query q = new DownloadManager.Query();
        String itemTitle = ii.getTitle();
        
        // Get current download item information using query
        Cursor cursor = mDownloadManager.query(q);
        int titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        // Read only when isExist is true.
        long downloadId = 0;     // the id of just desired download
        if (cursor.moveToFirst()) {
            do{
                String title = cursor.getString(titleIdx);
                // find download item
                if (itemTitle.equals(title)) {
                    downloadId = cursor.getLong(idIdx);
                    isExist = true;
                    break;              // already checked the title
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        // remove the id from downloadmanager 
        if (isExist){
            mDownloadManager.remove(downloadId);        // remove id from downloadmanager
        }
        
        return isExist;
    }
    
    /*
     * remove the downloads whose description is matched with parsing string
     * @param channelTitle
     * @return value    : return true if the designed item exists in the downloadmanager 
     */
    public boolean removeItemsByChannelTitle(String channelTitle){
        boolean isExist = false;
        DownloadManager.Query q = new DownloadManager.Query();
        
        // Get current download item information using query
        Cursor cursor = mDownloadManager.query(q);
        int descriptionIdx = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
        int idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        ArrayList<Long> idlist = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            do{
                String description = cursor.getString(descriptionIdx);
                // collect matching download items
                if (channelTitle.equals(description)) {
                    long downloadId = cursor.getLong(idIdx);
                    idlist.add(downloadId);
                    isExist = true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        // remove the ids from downloadmanager 
        if (isExist){
            for(Long id : idlist){
                mDownloadManager.remove(id);        // remove id from downloadmanager
            }
            return true;
        }else{             // not exist
            return false;
        }
    }
    
    
    /*
     * get the download status of the designated id
     * 
     * @return :    DownloadManager.STATUS_PENDING
     *              DownloadManager.STATUS_RUNNING
     *              DownloadManager.STATUS_PAUSED
     *              DownloadManager.STATUS_SUCCESSFUL
     *              DownloadManager.STATUS_FAILED
     *              or -1 if the id is not found
     */
    public long  getDownloadStatus(long id) {
        DownloadManager.Query q = new DownloadManager.Query();
        long result = 0;     // download status
        boolean isExist = false;
        
        // Get current download item information using query
        Cursor cursor = mDownloadManager.query(q);
        int idIdx       = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int statusIdx   = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if (cursor.moveToFirst()) {
            do{
                long curId = cursor.getLong(idIdx);
                // get download status
                if (curId == id) {
                    result      = cursor.getLong(statusIdx);
                    isExist     = true;
                    break;              // already found the id
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        // id not found
        if (!isExist){
            result = -1;            // the download is not in downloadmanager (wrong id usage)
        }
        
        return result;
    }
    
    
    /*
     * remove the download whose description matches; returns true if it was found
     */
    public boolean removeItemByDescription(String description){
        DownloadManager.Query q = new DownloadManager.Query();
        boolean isExist = false;
        
        // Get current download item information using query
        Cursor cursor = mDownloadManager.query(q);
        int descriptionIdx  = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
        int idIdx           = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int statusIdx       = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        long id = 0;         // the id of just desired download
        long status = 0;     // download status
        if (cursor.moveToFirst()) {
            do{
                String curDescription = cursor.getString(descriptionIdx);
                // find download item
                if (description.equals(curDescription)) {
                    id          = cursor.getLong(idIdx);
                    status      = cursor.getLong(statusIdx);
                    
                    isExist = true;
                    break;              // already checked the description
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        // remove the id from downloadmanager 
        if (isExist){
            // The status read above does not affect what is removed or returned.
            mDownloadManager.remove(id);        // remove id from downloadmanager
            return true;
        }else
            return false;
    }
}
