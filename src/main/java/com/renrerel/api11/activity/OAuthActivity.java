/*
 * Runs the PIN-based OAuth sign-in and returns the resulting tokens to the caller. PreTask fetches
 * a request token in the background and enables the Browser button with the authorization link;
 * opening that link enables the PIN field and the Send button. PostTask exchanges the entered PIN
 * and the stored request token for an access token, sets RESULT_OK with the user id, screen name,
 * token and secret, and finishes. The result starts as RESULT_CANCELED, so a failure or a back
 * press reports cancel.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrerel.api11.util.Consumer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class OAuthActivity extends Activity {
	private Twitter mTwitter;
	/**
	 * Set by PreTask and read by PostTask; Send stays disabled until the browser button is used,
	 * which is enabled only after this is set.
	 */
	private RequestToken requesttoken;
	private Button browser;
	private EditText edittext;
	private Button button;
	private String ck = Consumer.consumerKey();
	private String cs = Consumer.consumerSecret();
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setResult(RESULT_CANCELED);
		// Window features have to be requested before setContentView, which is called further
		// down.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// layout
		browser = new Button(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		browser.setLayoutParams(lp);
		browser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isEnabled()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse((String) v.getTag()));
					startActivity(intent);
					button.setEnabled(true);
					edittext.setEnabled(true);
				}
			}
		});
		browser.setText("Browser");
		browser.setEnabled(false);
		edittext = new EditText(this);
		edittext.setHint("PIN");
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		edittext.setLayoutParams(lp);
		edittext.setEnabled(false);
		button = new Button(this);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The Send button carries the PIN field as its tag, and its handler reads the text from
		// that tag.
		button.setTag(edittext);
		button.setLayoutParams(lp);
		button.setEnabled(false);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isEnabled()) {
					EditText et = ((EditText) v.getTag());
					String str = et.getText().toString();
					// The PIN must be at least seven characters and all digits; otherwise the tap
					// is ignored and the button stays enabled.
					if (str.length() < 7) {
						return;
					}
					if (!str.matches("^[0-9]+$")) {
						return;
					}
					// Disabling the button before PostTask starts stops a second tap from sending
					// the same PIN again.
					v.setEnabled(false);
					(new PostTask()).execute(str);
				}
			}
		});
		button.setText("Send");
		// Layoutを作成
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(browser);
		layout.addView(edittext);
		layout.addView(button);
		layout.setGravity(Gravity.CENTER);
		setContentView(layout);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(ck, cs);
		new PreTask().execute();
	}
	public class PreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// Up to ten attempts with growing waits: 1 s before the second, 2 s before the third
			// and so on, about 45 s of sleep at most.
			final int RETRY_TIMES = 10;
			final int RETRY_SLEEP = 1000;
			for (int i = 0; i < RETRY_TIMES; i++) {
				if (i > 0) {
					try {
						Thread.sleep(i * RETRY_SLEEP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = Get();
				if (result != null) {
					break;
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			if (result != null) {
				browser.setEnabled(true);
				browser.setTag(result);
			} else {
				// With no authorization link after all attempts, the activity finishes with the
				// canceled result.
				finish();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}
		private String Get() {
			String result = null;
			try {
				// The "oob" callback makes the service show a PIN rather than redirect; any
				// TwitterException leaves the result null, so the loop retries.
				requesttoken = mTwitter.getOAuthRequestToken("oob");
				if (requesttoken != null) {
					result = requesttoken.getAuthorizationURL();
				}
			} catch (TwitterException e) {
			}
			return result;
		}
	}
	public class PostTask extends AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String... params) {
			AccessToken access = null;
			try {
				access = params == null ? null : mTwitter.getOAuthAccessToken(
						requesttoken, params[0]);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return access;
		}
		@Override
		protected void onPostExecute(AccessToken result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			if (result != null) {
				long user_id = result.getUserId();
				String screen_name = result.getScreenName();
				String token = result.getToken();
				String token_secret = result.getTokenSecret();
				Intent intent = new Intent();
				intent.putExtra("user_id", user_id);
				intent.putExtra("screen_name", screen_name);
				intent.putExtra("token", token);
				intent.putExtra("token_secret", token_secret);
				setResult(RESULT_OK, intent);
			}
			// Finishes whether or not the exchange succeeded; on failure the caller gets
			// RESULT_CANCELED.
			finish();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}
	}
}
