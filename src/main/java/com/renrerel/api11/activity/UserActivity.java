/*
 * Builds the profile screen in code: five text views in a vertical layout inside a ScrollView.
 * They are filled at once from a serialized User in the intent or, given only a screen name, after
 * DownloadUserTask fetches the user on a worker thread. In that case the screen name is shown
 * first so the screen has content while the request runs. On failure only the error toast appears
 * and the other views stay empty.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrerel.api11.Account;
import com.renrerel.api11.AccountManager;
import com.renrerel.api11.TwitterNotification;
import com.renrerel.api11.util.Consumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shows a user's profile. Callers pass "hasUserData" true with the twitter4j User in "user", or
 * only the "screenName", in which case the user is fetched with the default account.
 */
public class UserActivity extends Activity {
	private TextView screenNameView, nameView, descriptionView, locationView,
			countView;
	private TwitterNotification twitterNotification;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		twitterNotification = TwitterNotification.getInstance(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		screenNameView = new TextView(this);
		screenNameView.setLayoutParams(lp);
		// Only the screen name is enlarged; the other views keep the default text size.
		screenNameView.setTextSize(20);
		nameView = new TextView(this);
		nameView.setLayoutParams(lp);
		descriptionView = new TextView(this);
		descriptionView.setLayoutParams(lp);
		locationView = new TextView(this);
		locationView.setLayoutParams(lp);
		countView = new TextView(this);
		countView.setLayoutParams(lp);

		// Layoutを作成
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(screenNameView);
		layout.addView(nameView);
		layout.addView(descriptionView);
		layout.addView(locationView);
		layout.addView(countView);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);

		Bundle extra = getIntent().getExtras();
		// getBoolean defaults to false, so an intent without "hasUserData" takes the screen-name
		// path.
		if (extra.getBoolean("hasUserData", false)) {
			showUser((User) extra.getSerializable("user"));
		} else {
			String screenName = extra.getString("screenName");
			// Shown before the request so the screen is not blank while the user loads.
			screenNameView.setText("@" + screenName);
			new DownloadUserTask().execute(screenName);
		}
	}

	private void showUser(User user) {
		screenNameView.setText("@" + user.getScreenName());
		nameView.setText(user.getName());
		descriptionView.setText(user.getDescription());
		locationView.setText(user.getLocation());
		// Four labelled counts share one view, one per line, in the order statuses, friends,
		// followers, favourites.
		countView.setText("ツイート " + user.getStatusesCount() + "\nフォロー "
				+ user.getFriendsCount() + "\nフォロワー "
				+ user.getFollowersCount() + "\nお気に入り "
				+ user.getFavouritesCount());
	}

	/**
	 * Fetches the user by screen name off the main thread.
	 */
	public class DownloadUserTask extends AsyncTask<String, Void, User> {

		@Override
		protected User doInBackground(String... names) {
			User result = null;
			try {
				// A new client is built for each fetch from the current default account and the
				// Consumer keys. If no account is stored, the resulting exception lands in the
				// catch below and shows the error toast.
				Account account = new AccountManager(UserActivity.this)
						.getDefaultAccount();
				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
				confbuilder.setOAuthAccessToken(account.getToken())
						.setOAuthAccessTokenSecret(account.getTokenSecret())
						.setOAuthConsumerKey(Consumer.consumerKey())
						.setOAuthConsumerSecret(Consumer.consumerSecret());
				Twitter twitter = new TwitterFactory(confbuilder.build())
						.getInstance();
				// names[0] is the screen name handed to execute.
				result = twitter.showUser(names[0]);
			} catch (Exception e) {
				// error() reaches the screen through the main looper.
				twitterNotification.error(e.getMessage());
			}
			// Null after a failure, which onPostExecute skips.
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			// onPostExecute runs on the main thread, so showUser can write to the views here.
			if (result != null) {
				showUser(result);
			}
		}
	}
}
