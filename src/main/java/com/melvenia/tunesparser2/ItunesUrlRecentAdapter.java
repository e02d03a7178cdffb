package com.melvenia.tunesparser2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenia.simplefeed.PodcastApplication;
import com.melvenia.simplefeed.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Row adapter showing a feed's icon, title, new/total item count and last update text.
 */
public class ItunesUrlRecentAdapter extends ArrayAdapter<ItunesUrl> {
	
	private int layoutResource;
	private Context context;
	private Vector<ItunesUrl> urls;
	PodcastApplication app;
	
	public ItunesUrlRecentAdapter(Context context, int layoutResource, Vector<ItunesUrl> urls) {
		super(context, layoutResource, urls);
		this.context = context;
		this.urls = urls;
		this.layoutResource = layoutResource;
		app = (PodcastApplication) context.getApplicationContext(); 
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(layoutResource, null);
		}
		
		ItunesUrl e = urls.get(position);
		if(e != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.mypodcast_channel_img);
			// The cache key is the item's stored hash, and the favicon is looked up before the
			// artwork, the reverse of the genre list.
			String hashFileName = e.getHashUrl();
			Bitmap myBitmap = null;
			boolean isFaviconFind = false;
			if(app.isFaviconCached(hashFileName)) {
				myBitmap = BitmapFactory.decodeFile(app.getFaviconPath()+"/"+hashFileName);
				iv.setImageBitmap(myBitmap);
				isFaviconFind = myBitmap != null;
			}
			if(myBitmap == null && app.isArtworkCached(hashFileName)) {
				myBitmap = BitmapFactory.decodeFile(app.getArtworkPath()+"/"+hashFileName);
			}
			// Set once a 16x16 copy of the artwork is shown; together with the favicon flag it
			// decides whether a fallback drawable is shown.
			boolean isResized = false;
			if(myBitmap != null) {
				if(!isFaviconFind) {
					int w = myBitmap.getWidth(), h = myBitmap.getHeight();
					// Example: 100x90 artwork gives a ratio of about 1.11 and is shrunk; 100x50
					// gives 2.0 and is skipped.
					float ratio = (float)w/h;
					// only roughly square artwork is shrunk to an icon
					if(ratio > 0.8 && ratio < 1.2) {
						myBitmap = Bitmap.createScaledBitmap(myBitmap, 16, 16, true);
						iv.setImageBitmap(myBitmap);
						isResized = true;
						// Saved in the favicon folder under the row's hash name, where isFaviconCached
						// finds it on the next bind; createNewFile returns false when the file
						// exists, so an existing copy is never overwritten.
						File copyFile = new File(app.getFaviconPath(), hashFileName);
						try {
							if(copyFile.createNewFile()) {
								OutputStream out = new FileOutputStream(copyFile);
								myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			} 
			// A podcast gets the podcast icon; every other type, feeds included, gets the feed icon.
			if(false == isResized  && !isFaviconFind) {
				if(e.getType() == ItunesUrl.PODCAST)
					iv.setImageResource(R.drawable.podcast16);
				else if(e.getType() == ItunesUrl.FEED)
					iv.setImageResource(R.drawable.feed16);
				else
					iv.setImageResource(R.drawable.feed16);
			}
		}
		TextView txt = (TextView) v.findViewById(R.id.mypodcast_channel_title);
		txt.setText(e.getTitle());
		
		txt = (TextView) v.findViewById(R.id.mypodcast_channel_item_count);
		// Shown as new/total, e.g. "3/12".
		txt.setText(Integer.toString(e.getNewItemCount())+"/"+Integer.toString(e.getItemCount()));
		
		txt = (TextView) v.findViewById(R.id.mypodcast_channel_lastpub);
		txt.setText("Last update: "+e.getRecentDateString());
		return v;
		
	}

	
}
