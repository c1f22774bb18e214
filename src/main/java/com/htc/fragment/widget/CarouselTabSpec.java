/*
 * Holds the settings of one carousel tab: its tag, title and icon resource ids, the intent it
 * opens, two state flags, an optional alternative name and a background. Each constructor stores
 * the tag and title, gives all three icon ids one shared value, and builds the intent. The setters
 * return this so calls can be chained, and setArguments writes into the intent the constructor
 * made.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

public class CarouselTabSpec {
	String tag;
	Intent intent;
	String alternativeName = null;
	int str_title_id;
	int ic_rest_id;
	int ic_on_id;
	int ic_overlay_id;
	boolean isInCarouselWidget = true;
	boolean isRemovable = true;
	Drawable background = null;
	/**
	 * 
	 * @param tag
	 * @param title_res
	 * @param context
	 * @param className The full qualified Activity name
	 */
	public CarouselTabSpec(String tag, int title_res, Context context, String className){
		fillFeilds(tag, title_res);
		intent = new Intent(context.getPackageName() +  "/" + className);
	}
	/**
	 * 
	 * @param tag 
	 * @param title_res 
	 * @param packageName  main component package name
	 * @param className         The full qualified Activity name
	 */
	public CarouselTabSpec(String tag, int title_res, String packageName, String className){
		fillFeilds(tag, title_res);
		intent = new Intent(packageName +  "/" + className);
	}
	/**
	 *  
	 * @param tag tag
	 * @param title_res  string id
	 * @param action	 intent action	
	 */
	public CarouselTabSpec(String tag, int title_res, String action){
		fillFeilds(tag, title_res);
		intent = new Intent(action);
	}
	/**
	 * Passes the same resource id for the rest, on and overlay icons.
	 */
	private void fillFeilds(String tag, int title_res){
		fillFeilds(tag, title_res, 34079216, 34079216, 34079216);
	}
	private void fillFeilds(String tag, int title_res, int ic_off_res, int ic_on_res, int ic_overlay_res){
		this.tag = tag;
		this.str_title_id = title_res;
		ic_rest_id = ic_off_res;
		ic_on_id   = ic_on_res;	
		ic_overlay_id = ic_overlay_res;
	}
	public CarouselTabSpec setArguments(Bundle bundle){
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value != null) {
					if (value instanceof Uri)
						bundle.putString(key, "Carousel.UriString://" + value.toString());
					else if (value instanceof Boolean)
						continue;
					else if (value instanceof Byte)
						continue;
					else if (value instanceof Character)
						continue;
					else if (value instanceof Double)
						continue;
					else if (value instanceof Float)
						continue;
					else if (value instanceof Integer)
						continue;
					else if (value instanceof Long)
						continue;
					else if (value instanceof Short)
						continue;
					else if (value instanceof String)
						continue;
					else
						throw new RuntimeException("Unsupport argument type of CarouselFragment, key = " + key + ", value = " + value.toString());
				}
			}
			intent.putExtras(bundle);
		}
		return this;
	}
	/**
	 * Mask 100 keeps the tab out of the carousel widget, and 101 makes it not removable. 99 or any
	 * other value sets both flags true.
	 */
	public CarouselTabSpec setState(int mask){
		switch(mask){
			case 99:
				isInCarouselWidget = true;
				isRemovable = true;
				break;
			case 100:
				isInCarouselWidget = false;
				isRemovable = true;
				break;
			case 101:
				isInCarouselWidget = true;
				isRemovable = false;
				break;
			default:
				isInCarouselWidget = true;
				isRemovable = true;

		}
		return this;
	}
	public CarouselTabSpec setAlternativeName(String alternative){
		this.alternativeName = alternative;
		return this;
	}

	/**
	 * 
	 * @param drawable drawable to be used
	 * @return Reference to this so the caller can chain calls.
	 */
	public CarouselTabSpec setBackground (Drawable drawable) {
		this.background = drawable;
		return this;
	}
}
