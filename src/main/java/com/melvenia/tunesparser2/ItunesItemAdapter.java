/*
 * Fills a list row for each ItunesItem in the shared Vector. It shortens the title and
 * description, picks a video, audio or unknown icon from the media URL's MIME type, and shows the
 * locale date and the formatted duration. Rows are recycled, so every view is set again on each
 * call.
 */
package com.melvenia.tunesparser2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenia.simplefeed.PodcastHelper;
import com.melvenia.simplefeed.R;

import java.util.Vector;

public class ItunesItemAdapter extends ArrayAdapter<ItunesItem> {

    /**
     * Text longer than these limits is cut, and "...." is then appended to it.
     */
    private static final int MAXIMUM_DESCRIPTION_LENGTH = 100;
    private static final int MAXIMUM_TITLE_LENGTH = 40;

    private Context context;
    private Vector<ItunesItem> items;
    private int layoutResource;

    public ItunesItemAdapter(Context context, int layoutResource, Vector<ItunesItem> items) {
        super(context, layoutResource, items);

        this.context = context;
        this.items = items;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A row is inflated only when the list has no recycled view to hand over.
        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(layoutResource, null);
        }

        ItunesItem e = items.get(position);
        if (e != null) {
            String title;
            // A 50-character title becomes its first 40 characters plus "....", which gives 44
            // characters in all.
            if (e.getTitle().length() > MAXIMUM_TITLE_LENGTH)
                title = e.getTitle().substring(0, MAXIMUM_TITLE_LENGTH) + "....";
            else
                title = e.getTitle();

            ((TextView) v.findViewById(R.id.item_title)).setText(title);

            String description;
            if (e.getDescription().length() > MAXIMUM_DESCRIPTION_LENGTH)
                description = e.getDescription().substring(0, MAXIMUM_DESCRIPTION_LENGTH) + "....";
            else
                description = e.getDescription();

            ((TextView) v.findViewById(R.id.item_description)).setText(description);

            ImageView iv = (ImageView) v.findViewById(R.id.item_type);

            String url = e.getMediaUrl();
            String mime = PodcastHelper.getMimeTypeFromUrl(url);
            // Video is checked before audio, so a type that contains both words gets the video
            // icon.
            if (mime.toLowerCase().contains("video"))
                iv.setImageResource(R.drawable.video32);
            else if (mime.toLowerCase().contains("audio"))
                iv.setImageResource(R.drawable.audio32);
            else
                iv.setImageResource(R.drawable.unknown32);

            TextView tvDate = (TextView) v.findViewById(R.id.item_date);
            TextView tvDuration = (TextView) v.findViewById(R.id.item_duration);

            tvDate.setText(e.getDateLocaleString());
            String durationMills = e.getDuration();
            // The duration string is passed on exactly as the item stores it, and PodcastHelper
            // does the formatting.
            tvDuration.setText(PodcastHelper.getFormattedTimeFromMills(durationMills));
        }

        return v;
    }

}
