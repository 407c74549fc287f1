package com.renrerel.api11.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.renrerel.api11.Account;
import com.renrerel.api11.AccountManager;
import com.renrerel.api11.Icon;
import com.renrerel.api11.StatusList;
import com.renrerel.api11.StatusView;
import com.renrerel.api11.TimelineActivity;
import com.renrerel.api11.TimelineAdapter;
import com.renrerel.api11.TwitterNotification;
import com.renrerel.api11.util.Consumer;

import java.util.List;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Lists the tweets that carry the same text as the "status" extra (the original's text for a
 * retweet), searched with the default account.
 */
public class SearchActivity extends TimelineActivity {
	private StatusList mStatusList = new StatusList();
	private TimelineAdapter twitterAdapter;
	private TwitterNotification twitterNotification;
	private Icon icon = Icon.getInstance();
	private Twitter twitter;
	private Status lastStatus = null;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		twitterNotification = TwitterNotification.getInstance(this);
		Account account = new AccountManager(this).getDefaultAccount();
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		confbuilder.setOAuthAccessToken(account.getToken())
				.setOAuthAccessTokenSecret(account.getTokenSecret())
				.setOAuthConsumerKey(Consumer.consumerKey())
				.setOAuthConsumerSecret(Consumer.consumerSecret());
		twitter = new TwitterFactory(confbuilder.build()).getInstance();

		StatusView statusView = new StatusView(this, icon);
		statusView.initializeSetting();
		statusView.setMyName(account.getScreenName());
		// -1 turns autopaging off.
		twitterAdapter = new TimelineAdapter(mStatusList, statusView, -1);
		ListView listView = new ListView(this);
		listView.setAdapter(twitterAdapter);
		setContentView(listView);

		Status status = (Status) getIntent().getSerializableExtra("status");
		String text;
		if (status.isRetweet()) {
			text = status.getRetweetedStatus().getText();
		} else {
			text = status.getText();
		}
		new SearchTask().execute(text);
	}

	/**
	 * Searches off the main thread and loads each author's icon before the rows are drawn. Status
	 * is written in full here: AsyncTask's own Status would hide the import.
	 */
	public class SearchTask extends
			AsyncTask<String, Void, List<twitter4j.Status>> {

		@Override
		protected List<twitter4j.Status> doInBackground(String... texts) {
			List<twitter4j.Status> result = null;
			try {
				result = twitter.search(new Query(texts[0])).getTweets();
				for (twitter4j.Status s : result) {
					// For a retweet the row shows the original author's icon.
					if (s.isRetweet()) {
						icon.load(s.getRetweetedStatus().getUser()
								.getProfileImageURL().toString(),
								SearchActivity.this);
					} else {
						icon.load(s.getUser().getProfileImageURL().toString(),
								SearchActivity.this);
					}
				}
			} catch (Exception e) {
				twitterNotification.error(e.getMessage());
				result = null;
			}
			// Null after a failure, which onPostExecute skips.
			return result;
		}

		@Override
		protected void onPostExecute(List<twitter4j.Status> result) {
			if (result != null) {
				mStatusList.add(result);
				updateTimeline();
			}
		}
	}

	@Override
	public void updateTimeline() {
		twitterAdapter.notifyDataSetChanged();
	}

	@Override
	public void setLastStatus(Status s) {
		lastStatus = s;
	}

	@Override
	public Status getLastStatus() {
		return lastStatus;
	}
}
