/*
 * Fills the rows of the recent-items list. Titles are styled by the keep and new flags.
 * Descriptions are stripped of tags, and the date and time come from the item. A type icon is
 * shown: the cached channel favicon for feeds, or a MIME-based icon for podcasts. A disk icon
 * appears only when PodcastHelper finds the item already downloaded under the channel's media
 * folder.
 */
package com.melvenia.tunesparser2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenia.simplefeed.PodcastApplication;
import com.melvenia.simplefeed.PodcastHelper;
import com.melvenia.simplefeed.R;

import java.util.Vector;

public class ItunesItemRecentAdapter extends ArrayAdapter<ItunesItem> {
    private Context context;
    private Vector<ItunesItem> items;
    private int layoutResource;
    /**
     * The application object supplies the hashing, the favicon cache and the media path used for
     * each row.
     */
    PodcastApplication app;

    public ItunesItemRecentAdapter(Context context, int layoutResource, Vector<ItunesItem> objects, Vector<ItunesUrl> objects_keep) {
        super(context, layoutResource, objects);
        this.context = context;
        this.items = objects;
        this.layoutResource = layoutResource;
        // The cast assumes the application context is a PodcastApplication; any other type throws
        // ClassCastException here.
        app = (PodcastApplication) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(layoutResource, null);
        }

        ItunesItem e = items.get(position);
        if (e != null) {
            String title;

            title = e.getTitle();
            // Angle brackets become square brackets before fromHtml, so "<Live> Show" is shown as
            // "[Live] Show" instead of being read as a tag.
            title = title.replaceAll("<", "[");
            title = title.replaceAll(">", "]");

            TextView titleView = (TextView) v.findViewById(R.id.item_title_recent);
            titleView.setText(Html.fromHtml(title));

            // Keep takes priority over new: keep is bold yellow, new is bold white, and all other
            // items are normal light grey. Each branch sets both the typeface and the colour, so a
            // recycled row never keeps its earlier style.
            if (e.isKeepItem()) {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                titleView.setTextColor(Color.YELLOW);
            } else if (e.isNewItem()) {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                titleView.setTextColor(Color.WHITE);
            } else {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                titleView.setTextColor(Color.LTGRAY);
            }

            TextView tvDescription = ((TextView) v.findViewById(R.id.item_description_recent));

            // Tags are removed non-greedily, and fromHtml then decodes entities. For example,
            // "<b>Hi</b> &amp; x" becomes "Hi & x".
            tvDescription.setText(Html.fromHtml(e.getDescription().replaceAll("\\<.*?\\>", "")));
            ((TextView) v.findViewById(R.id.item_date_recent)).setText(e.getDate());
            ((TextView) v.findViewById(R.id.item_time_recent)).setText(e.getTime());

            ImageView iv = ((ImageView) v.findViewById(R.id.item_type_image));

            String url = e.getMediaUrl();
            int type = e.getType();

            // getType only returns FEED or PODCAST, so exactly one of these branches runs for each
            // item.
            if (type == ItunesUrl.FEED) {

                // Favicons are cached under a file name made by hashing the channel URL.
                String hashFileName = app.getHashString(e.getChannelUrl());

                Bitmap myBitmap = null;
                if (app.isFaviconCached(hashFileName)) {
                    myBitmap = BitmapFactory.decodeFile(app.getFaviconPath() + "/" + hashFileName);
                    iv.setImageBitmap(myBitmap);
                }
                // This covers both an icon that is not cached and a cached file that BitmapFactory
                // could not decode, which returns null.
                if (myBitmap == null)
                    iv.setImageResource(R.drawable.feed16);
            } else if (type == ItunesUrl.PODCAST) {
                String mime = PodcastHelper.getMimeTypeFromUrl(url);
                // A null MIME type is handled here before toLowerCase is called.
                if (mime == null)
                    iv.setImageResource(R.drawable.lv_icon_unknown);
                else if (mime.toLowerCase().contains("video"))
                    iv.setImageResource(R.drawable.video16);
                else if (mime.toLowerCase().contains("audio"))
                    iv.setImageResource(R.drawable.audio16);
                else
                    iv.setImageResource(R.drawable.unknown16);
            }

            // This folder matches the one named by getSafeChannelTitle, so the channel title's
            // special characters do not break the path.
            String path = app.getMediaPath() + "/" + e.getSafeChannelTitle();

            ImageView ivFile = ((ImageView) v.findViewById(R.id.item_type_disk));
            // Visibility is set in both cases so that a recycled row does not show a stale disk
            // icon.
            if (PodcastHelper.isItemDownloaded(e, path))
                ivFile.setVisibility(View.VISIBLE);
            else
                ivFile.setVisibility(View.GONE);
        }

        return v;
    }

}
