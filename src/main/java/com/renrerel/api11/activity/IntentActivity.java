/*
 * Routes an incoming link or share to the matching screen. For twitter.com links it opens the
 * composer for /share, the status screen for status links and the user screen for user links, and
 * the bare site root opens an external page in a browser. ACTION_SEND text also goes to the
 * composer. Each successful route finishes this activity; anything else shows the "cannot" toast
 * and the activity stays open.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.renrerel.api11.R;
import com.renrerel.api11.Setting;
import com.renrerel.api11.util.Util;

public class IntentActivity extends Activity {
	public void onCreate(Bundle b) {
		// 手動でインテントを調べて振り分けるアクティビティ
		super.onCreate(b);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		String text;
		if (uri != null) {
			// The checks run in order, so a /share path wins over the status and user patterns.
			if (uri.getHost().equals("twitter.com")
					&& uri.getPath().equals("/share")) {
				text = uri.getQueryParameter("text");
				// Plus signs in the share text become spaces, and the url parameter, when given, is
				// appended after one space. Either parameter may be missing.
				text = text == null ? "" : text.replaceAll("\\+", " ");
				String url = uri.getQueryParameter("url");
				if (url != null) {
					text += " " + url;
				}
				intent = new Intent(this, TweetActivity.class);
				intent.putExtra("text", text);
				intent.putExtra("cursor", TweetActivity.FIRST);
				startActivityForResult(intent, Setting.REQUEST_TEXT);
				finish();
			} else if (uri.getHost().equals("twitter.com")
					&& Util.isStatusUrl(uri)) {
				long statusId = Util.getStatusId(uri);
				intent = new Intent(this, StatusActivity.class);
				intent.putExtra("id", statusId);
				startActivityForResult(intent, Setting.REQUEST_STATUS);
				finish();
			} else if (uri.getHost().equals("twitter.com")
					&& Util.isUserUrl(uri)) {
				// The screen name is taken as the last path segment of the link string, without
				// its query or fragment.
				String[] users = uri.toString().split("/");
				intent = new Intent(this, UserActivity.class);
				// For example, ".../sample?lang=en" yields "sample".
				intent.putExtra("screenName", users[users.length - 1].split("[?#]")[0]);
				startActivity(intent);
				finish();
			} else if (uri.toString().equals("https://twitter.com/")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://developer.example/bird.html"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(this, getText(R.string.cannot),
						Toast.LENGTH_SHORT).show();
			}
		} else if (intent.getAction().equals(Intent.ACTION_SEND)) {
			CharSequence sequence = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			// This activity finishes right away, so the result requested from the composer is
			// never handled here.
			text = sequence.toString();
			intent = new Intent(this, TweetActivity.class);
			intent.putExtra("text", text);
			intent.putExtra("cursor", TweetActivity.FIRST);
			startActivityForResult(intent, Setting.REQUEST_TEXT);
			finish();
		} else {
			Toast.makeText(this, getText(R.string.cannot), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
