/*
 * Wraps an inflated list footer made of a spinner image and a text label, and switches it between
 * an idle "read more" look and a loading look with a rotating spinner. Callers place getInstance()
 * in a list, change the look with setState around a load, and restyle it with setTheme.
 */
package com.renrerel.api11;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrerel.api11.util.Dip;

public class RefreshFooterView {
	private int mState;
	
	public static int LOADING = 0;
	public static int NORMAL = 1;
	
	private Context mContext;
	private ImageView mImageView;
	private TextView mTextView;
	private Animation mRotation;
	private LinearLayout mLayout;
	
	/**
	 * Constructor
	 * @param c - the Context of this.
	 */
	public RefreshFooterView(Context c) {
		mContext = c; 
		mLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.listview_footer, null);
		mImageView = (ImageView)mLayout.findViewById(R.id.progress);
		mTextView = (TextView)mLayout.findViewById(R.id.reload);
		// This runs before mRotation is loaded, which works because the NORMAL branch only clears
		// the animation.
		setState(NORMAL);
		
		mRotation = AnimationUtils.loadAnimation(mContext, R.drawable.progress_small);
		// Without an INFINITE repeat count, the rotation would play once and stop while loading is
		// still going on.
		mRotation.setRepeatCount(Animation.INFINITE);			 
	}
	
	public LinearLayout getInstance() {
		return mLayout;
	}
	
	/**
	 * getState method
	 * @return mState - the current state of footer view.
	 */
	public int getState() {
		return mState;
	}
	
	/**
	 * setState method
	 * @param state - state you set.
	 */
	public void setState(int state) {
		
		mState = state;
		CharSequence text;
		
		if (mState == NORMAL) {
			text = mContext.getText(R.string.read_more);
			mImageView.clearAnimation();
		} else if (mState == LOADING){
			text = mContext.getText(R.string.loading);
			
			mImageView.startAnimation(mRotation);
		} else {
			// Any value other than LOADING or NORMAL is still stored, shows a literal error label
			// and leaves the spinner as it was.
			text = "error";
		}
		
		mTextView.setText(text);
	}

	/**
	 * setTheme method
	 * @param theme - theme you set.
	 */
	public void setTheme(int theme) {
		
		if (theme == Setting.WHITE) {
			mLayout.setBackgroundResource(R.xml.listview_white1);
			mImageView.setImageResource(R.drawable.spinner_white_16);
			mTextView.setTextColor(mContext.getResources().getColorStateList(R.xml.text_color_white_new));
		} else if (theme == Setting.BLACK) {
			mLayout.setBackgroundResource(R.xml.listview_black0);
			mImageView.setImageResource(R.drawable.spinner_black_16);
			mTextView.setTextColor(mContext.getResources().getColorStateList(R.xml.text_color_black_new));
		}
		
		// Padding is set after the background because setting a background resource can replace a
		// view's padding with the drawable's own. A theme other than WHITE or BLACK keeps the old
		// look but still gets Dip.getInt(20) padding on each side.
		mLayout.setPadding(Dip.getInt(20), Dip.getInt(20), Dip.getInt(20), Dip.getInt(20));
	}
}
