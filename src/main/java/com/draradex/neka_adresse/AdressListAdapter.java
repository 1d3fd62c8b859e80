/*
 * Builds the rows of a list from a list of Adress objects. Each row is inflated from
 * adresslistlayout once and its views are cached in a ViewHolder stored as the row's tag, so a
 * reused row only has its title set again. Three Oswald typefaces are loaded once in the
 * constructor, and the light one is applied to the name box.
 */
package com.draradex.neka_adresse;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdressListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so getCount and getView read whatever the caller's list holds
	 * at the time of the call.
	 */
	ArrayList<Adress> alladresses=null;
	Context mycontext=null;
	Typeface oswaldBold,oswaldRegular,oswaldLight=null;
	
	public AdressListAdapter(ArrayList<Adress> adresses,Context context) {
		this.alladresses=adresses;
		mycontext=context;

		oswaldBold=Typeface.createFromAsset(context.getAssets(),"fonts/oswaldbold.ttf");
		oswaldRegular=Typeface.createFromAsset(context.getAssets(),"fonts/oswaldregular.ttf");
		oswaldLight=Typeface.createFromAsset(context.getAssets(),"fonts/oswaldlight.ttf");

	}
	
	@Override
	public int getCount() {
		
		return alladresses.size();
	}

	@Override
	public Adress getItem(int position) {
		return alladresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater minflater=LayoutInflater.from(mycontext);
		ViewHolder viewHolder = new ViewHolder();
		
		if (convertView == null) 
		{
			// A null parent with attachToRoot false returns the inflated row itself; the list view
			// attaches it.
			convertView = minflater.inflate(R.layout.adresslistlayout, null, false);
			viewHolder.adressIconBox = convertView.findViewById(R.id.adressIconBox);
			viewHolder.adressNameBox = convertView.findViewById(R.id.adressNameBox);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
	    Adress ad = alladresses.get(position);
	    
	    viewHolder.adressNameBox.setTypeface(oswaldLight);
	    String title=null;

	    // Titles shorter than 45 characters are shown whole. For longer ones, a 50-character title
	    // becomes its first 41 characters plus "...", 44 characters in all.
	    if(ad.getTitle().length()<45)
	    {
	    	title=ad.getTitle();
	    }
	    else
	    {
	    	String freeTitle=ad.getTitle().substring(0, 41);
	    	title=freeTitle+"...";
	    }
	    
	    viewHolder.adressNameBox.setText(title);
		
		return convertView;
	}

	static class ViewHolder
	{
		public ImageView adressIconBox;
		public TextView adressNameBox;
	}
	
}
