/*
 * Binds each ItunesUrl row in a list to a genre icon and title. The row's icon comes from a cached
 * image found under a name the application derives from the URL. The artwork cache is tried first,
 * then the favicon cache, then a built-in drawable chosen by type.
 */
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

import java.util.Vector;

public class ItunesUrlAdapter extends ArrayAdapter<ItunesUrl> {
	
	private int layoutResource;
	private Context context;
	private Vector<ItunesUrl> urls;
	PodcastApplication app;
	
	public ItunesUrlAdapter(Context context, int layoutResource, Vector<ItunesUrl> urls) {
		super(context, layoutResource, urls);
		this.context = context;
		this.urls = urls;
		this.layoutResource = layoutResource;
		app = (PodcastApplication) context.getApplicationContext(); 
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as-is, and its icon and title are overwritten below. When the
		// item is null the recycled row keeps its earlier content.
		View v = convertView;
		if (v == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(layoutResource, null);
		}
		
		// Position indexes the same vector handed to the superclass, so both see the same list.
		ItunesUrl e = urls.get(position);
		if(e != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.genre_icon);
			String hashFileName = app.getHashString(e.getUrl());
			Bitmap myBitmap = null;
			if(app.isArtworkCached(hashFileName)) {
				myBitmap = BitmapFactory.decodeFile(app.getArtworkPath()+"/"+hashFileName);
			}
			// This also runs when an artwork file exists but fails to decode.
			if(myBitmap == null && app.isFaviconCached(hashFileName)) {
				myBitmap = BitmapFactory.decodeFile(app.getFaviconPath()+"/"+hashFileName);
			}
			if(myBitmap != null) {
				// Any cached image is stretched to 40x40 whatever its aspect ratio.
				Bitmap resized = Bitmap.createScaledBitmap(myBitmap, 40, 40, true);
				iv.setImageBitmap(resized);
			} else {
				// With no cached image, a genre gets the podcast icon and a top genre the funny icon.
				if(e.getType() == ItunesUrl.GENRE) {
					iv.setImageResource(R.drawable.lv_icon_podcast);
				} else if(e.getType() == ItunesUrl.TOP_GENRE) {
					iv.setImageResource(R.drawable.lv_icon_funny);
				}
				
			}
			TextView txt = (TextView) v.findViewById(R.id.genre_title);
			txt.setText(e.getTitle());
		}
		return v;
		
	}

	
}
