/*
 * Builds search-result rows from ItunesUrl items, showing title, description and URL as HTML.
 * Every row gets the same icon, chosen by the adapter-wide type set through setType.
 */
package com.melvenia.tunesparser2;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenia.simplefeed.PodcastApplication;
import com.melvenia.simplefeed.R;

import java.util.Vector;

public class ItunesUrlSearchAdapter extends ArrayAdapter<ItunesUrl> {
	
	private int layoutResource;
	private Context context;
	private Vector<ItunesUrl> urls;
	/**
	 * Starts as FEED and applies to every row, not per item.
	 */
	private int feedType;
	PodcastApplication app;
	
	public ItunesUrlSearchAdapter(Context context, int layoutResource, Vector<ItunesUrl> urls) {
		super(context, layoutResource, urls);
		this.context = context;
		this.urls = urls;
		this.layoutResource = layoutResource;
		app = (PodcastApplication) context.getApplicationContext(); 
		feedType = ItunesUrl.FEED;
	}
	
	/**
	 * Takes effect for rows bound after the call; rows already on screen keep their icon.
	 */
	public void setType(int type) {
		feedType = type;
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
			ImageView iv = (ImageView) v.findViewById(R.id.genre_icon);
			// Only FEED gets the RSS icon; PODCAST and any other value get the podcast icon.
			if(this.feedType == ItunesUrl.FEED)
				iv.setImageResource(R.drawable.rss32);
			else if (this.feedType == ItunesUrl.PODCAST)
				iv.setImageResource(R.drawable.lv_icon_podcast);
			else
				iv.setImageResource(R.drawable.lv_icon_podcast);
			TextView txt = (TextView) v.findViewById(R.id.genre_content);
			// Markup in these fields is rendered as styled text rather than shown literally.
			txt.setText(Html.fromHtml(e.getDescription()));
			txt = (TextView) v.findViewById(R.id.genre_title);
			txt.setText(Html.fromHtml(e.getTitle()));
			txt = (TextView) v.findViewById(R.id.genre_address);
			txt.setText(Html.fromHtml(e.getUrl()));
		}
		return v;
		
	}

	
}
