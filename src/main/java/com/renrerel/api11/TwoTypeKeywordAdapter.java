package com.renrerel.api11;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per word of a KeywordList: the positive words first, then the NG words, shown in red
 * and prefixed "NG: "; positive words keep the theme's text colour. getItem returns the word itself.
 */
public class TwoTypeKeywordAdapter extends BaseAdapter {
	private Context mContext;
	private KeywordList mList;
	/**
	 * The theme's text colours, given back to a reused NG row that now shows a positive word.
	 */
	private ColorStateList mDefaultColors;

	public TwoTypeKeywordAdapter(Context context, KeywordList list) {
		mContext = context;
		mList = list;
	}

	public int getCount() {
		return mList.getPositiveWords().size() + mList.getNegativeWords().size();
	}

	public Object getItem(int position) {
		int positiveSize = mList.getPositiveWords().size();
		if (position < positiveSize) {
			return mList.getPositiveWords().get(position);
		}
		return mList.getNegativeWords().get(position - positiveSize);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
			textView = new TextView(mContext);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(18);
			if (mDefaultColors == null) {
				mDefaultColors = textView.getTextColors();
			}
		}

		String word = (String) getItem(position);
		if (position < mList.getPositiveWords().size()) {
			textView.setText(word);
			textView.setTextColor(mDefaultColors);
		} else {
			textView.setText("NG: " + word);
			textView.setTextColor(Color.RED);
		}
		return textView;
	}
}
