/*
 * Plain public fields grouping one timeline row's text views, image, text layout, icon drawable
 * and layout params, with no behavior of their own.
 */
package com.renrerel.api11;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimelineViewHolder{
	public TextView information;
	public TextView name;
	public TextView content;
	public ImageView image;
	public LinearLayout text;
	public Drawable icon;
	public LinearLayout.LayoutParams layoutParams;
}
