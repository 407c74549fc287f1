/*
 * Shows one tweet and the chain of tweets it replies to, as a single list page inside a titled
 * pager. onCreate builds a Twitter client from the default account, sets up the list, adapter and
 * Command helper, then seeds the shared status list with the status passed in the extras.
 * getInReplyTo starts a DownloadTweetTask for the replied-to tweet, and that task's onPostExecute
 * appends the result, refreshes the list and calls getInReplyTo again. The chain is therefore
 * walked one tweet per task until a tweet has no reply target or a fetch fails. Taps and long
 * presses run configurable commands chosen by where across the screen the finger went down.
 */
package com.renrerel.api11.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrerel.api11.Account;
import com.renrerel.api11.AccountManager;
import com.renrerel.api11.Command;
import com.renrerel.api11.ConversationAdapter;
import com.renrerel.api11.Icon;
import com.renrerel.api11.Level;
import com.renrerel.api11.R;
import com.renrerel.api11.Setting;
import com.renrerel.api11.StatusList;
import com.renrerel.api11.StatusView;
import com.renrerel.api11.TimelineActivity;
import com.renrerel.api11.TimelineAdapter;
import com.renrerel.api11.TwitterNotification;
import com.renrerel.api11.util.Consumer;
import com.renrerel.api11.util.Dip;
import com.renrerel.api11.util.favstar;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class ConversationActivity extends TimelineActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {
	//発言を中心に会話を表示するだけ
	private Twitter twitter = null;
	private TwitterNotification twitterNotification;
	private StatusList mStatusList = new StatusList();
	private AccountManager mAccountManager;
	private StatusView statusView;
	private TimelineAdapter twitterAdapter;
	private ListView listView;
	private MyPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TitlePageIndicator mIndicator;
	private Command command;
	String myName = "null";
	Status lastStatus = null;
	Level lv;
	/**
	 * Fifth of the screen width, 0 to 4, where the last touch went down; onTouch sets it before
	 * the click callbacks read it.
	 */
	private int touchPosition;
	private Icon icon = Icon.getInstance();
	private Account mAccount;
	/**
	 * Display width in pixels, filled by reset; onTouch divides by it, so reset has to run before
	 * any touch arrives.
	 */
	private int deviceWidth;
	private Handler mHandler = new Handler();
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		twitterNotification = TwitterNotification
				.getInstance(ConversationActivity.this);
		mAccountManager = new AccountManager(this);
		mAccount = mAccountManager.getDefaultAccount();
		twitter4j.conf.ConfigurationBuilder confbuilder = new twitter4j.conf.ConfigurationBuilder();
		confbuilder.setOAuthAccessToken(mAccount.getToken())
		.setOAuthAccessTokenSecret(mAccount.getTokenSecret())
		.setOAuthConsumerKey(Consumer.consumerKey())
		.setOAuthConsumerSecret(Consumer.consumerSecret());
		twitter = new TwitterFactory(confbuilder.build())
		.getInstance();
		setContentView(R.layout.conversation);
		statusView = new StatusView(this, icon);
		statusView.setShowDay(true);
		mPagerAdapter = new MyPagerAdapter(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(1);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setCurrentItem(1);
		lv = new Level(getApplicationContext(), mIndicator,
				twitterNotification);
		listView = new ListView(this);
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setScrollingCacheEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		// The adapter reads mStatusList directly, so tweets added to the list appear only once
		// updateTimeline calls notifyDataSetChanged.
		twitterAdapter = new ConversationAdapter(mStatusList, statusView, -1l);
		listView.setAdapter(twitterAdapter);
		command = new Command(this, lv, statusView,
				twitterNotification, this, mAccountManager);
		command.setTwitter(twitter);
		// reset has to come after command, listView and mIndicator exist, because it calls
		// command.setStreaming and styles the list and the indicator.
		reset();
		myName = mAccount.getScreenName();
		statusView.setMyName(myName);
		// The starting status arrives under "status"; without extras the list stays empty and
		// nothing is fetched.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			Status s = (Status) b.get("status");
			mStatusList.clear();
			mStatusList.add(s);
			updateTimeline();
			getInReplyTo(s);
		}
	}

	/**
	 * Loads the avatar of the tweet's author, or of the original author for a retweet, then
	 * downloads the tweet it replies to when the reply id is greater than 0. The task started here
	 * calls back into this method, which continues the walk.
	 */
	private void getInReplyTo(Status status) {
		String url;
		if(status.isRetweet()){
			url = status.getRetweetedStatus().getUser()
					.getProfileImageURL().toString();
		}else{
			url = status.getUser()
			.getProfileImageURL().toString();
		}
		icon.load(url, this);
		if (status.getInReplyToStatusId() > 0) {
			try {
				DownloadTweetTask task = new DownloadTweetTask();
				task.execute(status);
			} catch (Exception e) {
				error(e.getMessage());
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shootingstar_menu, menu);
		return true;
	}

	/**
	 * Each known menu id maps to one Command or Level action; other ids do nothing, and true is
	 * returned in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_write) {
			command.tweet("", TweetActivity.FIRST);
		} else if (itemId == R.id.menu_setting) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivityForResult(intent, Setting.REQUEST_PREF);
		} else if (itemId == R.id.menu_favstar) {
			try {
				command.openURL(favstar.url(myName));
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (itemId == R.id.menu_connect) {
			twitterNotification.show(getString(R.string.cannot));
		}  else if (itemId == R.id.menu_hoge){
			command.bals();
			twitterNotification.show(getText(R.string.epsilon_man));
		}else if (itemId == R.id.menu_save){
			lv.save();
			lv.showExp();
		}
		return true;
	}

	/**
	 * Refreshes the list while keeping the first visible row at the same pixel offset. If row 3 is
	 * on top with its top edge at -40 px, row 3 is put back at -40 after the refresh. An offset of
	 * exactly 0 skips the restore.
	 */
	public void updateTimeline() {
		// 現在表示しているポジションを保存しつつアダプタを更新
		try {
			if (listView.getChildCount() != 0) {
				int y = listView.getChildAt(0).getTop();
				int position = listView.getFirstVisiblePosition();
				twitterAdapter.notifyDataSetChanged();
				if (y != 0) {
					listView.setSelectionFromTop(position, y);
				}
			} else {
				twitterAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			error(e.getMessage());
		}
	}

	/**
	 * Splits the width into five equal columns: x divided by width, times 100, divided by 20, then
	 * truncated. On a 1000 px screen, x=950 gives 4.75, so 4 (right), and x=150 gives 0.75, so 0
	 * (left). Returning false lets the list keep handling the touch, so its click listeners still
	 * fire.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchPosition = (int) ((event.getX() / deviceWidth) * 100 / 20);
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return false;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Only column 0 and column 4 have their own commands; columns 1 to 3 share the center
		// command.
		Status s = mStatusList.get(position);
		switch (touchPosition) {
		case 0:
			command.execute(Setting.getLeftCommand(), s);
			break;
		case 4:
			command.execute(Setting.getRightCommand(), s);
			break;
		default:
			command.execute(Setting.getCenterCommand(), s);
			break;
		}
	}

	/**
	 * Routes by column like onItemClick but uses the long-press commands; returning true consumes
	 * the press so no click follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Status s = mStatusList.get(position);
		switch (touchPosition) {
		case 0:
			command.execute(Setting.getLeftLongCommand(), s);
			break;
		case 4:
			command.execute(Setting.getRightLongCommand(), s);
			break;
		default:
			command.execute(Setting.getCenterLongCommand(), s);
			break;
		}
		return true;
	}

	/**
	 * Reads the display metrics, sets the Dip scale, turns streaming off and reapplies list and
	 * indicator styling. It runs on create, on a configuration change and after returning from
	 * settings.
	 */
	private void reset() {
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		deviceWidth = dMetrics.widthPixels;
		Dip.set(dMetrics.scaledDensity);
		command.setStreaming(false);
		int theme = Setting.getTheme();
		statusView.initializeSetting();
		listView.setFastScrollEnabled(Setting.fastScroll());
		LinearLayout root = (LinearLayout) findViewById(R.id.LLayout);
		mIndicator.setFooterLineHeight(Dip.getInt(1));
		mIndicator.setFooterIndicatorHeight(Dip.getInt(2));
		mIndicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		mIndicator.setTitlePadding(Dip.getInt(30));
		mIndicator.setTextSize(Dip.getFloat(12));
		mIndicator.setSelectedBold(true);
		// The WHITE theme uses a white background and BLACK a black one. Any other value leaves colors
		// and divider unchanged.
		if (theme == Setting.WHITE) {
			root.setBackgroundColor(Color.WHITE);
			mIndicator.setTextColor(Color.rgb(128, 128, 128));
			mIndicator.setFooterColor(Color.rgb(0x00, 153, 204));
			mIndicator.setBackgroundColor(Color.rgb(51, 51, 51));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(
					R.drawable.listview_white_divider));
		} else if (theme == Setting.BLACK) {
			root.setBackgroundColor(Color.BLACK);
			mIndicator.setBackgroundColor(Color.rgb(0, 35, 55));
			mIndicator.setFooterColor(Color.rgb(0x00, 153, 204));
			mIndicator.setTextColor(Color.rgb(96, 96, 96));
			mIndicator.setSelectedColor(Color.WHITE);
			listView.setDivider(getResources().getDrawable(
					R.drawable.listview_black_divider));
		}
	}

	/**
	 * Posts the notice through mHandler, which was created with the activity on the main thread,
	 * so this can be called from doInBackground; the message itself goes only to the log.
	 */
	private void error(String str) {
		mHandler.post(new Runnable() {
			public void run() {
				twitterNotification.show(getText(R.string.error));
			}
		});
		Log.d("error", str);
	}

	/**
	 * Fetches the tweet named by the given status's reply id; a null result from a failed fetch
	 * ends the chain.
	 */
	public class DownloadTweetTask extends
			AsyncTask<twitter4j.Status, Void, twitter4j.Status> {
		@Override
		protected twitter4j.Status doInBackground(twitter4j.Status... params) {
			twitter4j.Status status = null;
			try {
				status = twitter.showStatus(params[0].getInReplyToStatusId());
				// Only the chain's first task loads the last status.
				if (mStatusList.size() == 1) {
					loadLastStatus(twitter);
				}
			} catch (Exception e) {
				error(e.getMessage());
			}
			return status;
		}

		@Override
		protected void onPostExecute(twitter4j.Status tweet) {
			if (tweet != null) {
				// Runs on the main thread, and the next fetch starts only after this append, so
				// two tasks never touch the list at once.
				mStatusList.add(tweet);
				updateTimeline();
				getInReplyTo(tweet);
			}
		}
	}
	
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		reset();
	}
	/**
	 * Coming back from settings reapplies the display settings; a RESULT_OK answer to a text
	 * request leads to no action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == Setting.REQUEST_TEXT) {
		} else if (requestCode == Setting.REQUEST_PREF) {
			reset();
		}
	}
		
	public void setLastStatus(Status status) {
		lastStatus = status;
	}

	public Status getLastStatus() {return lastStatus;}

	/**
	 * Single pager page that hosts the one listView: instantiateItem adds it to the pager and
	 * destroyItem removes it.
	 */
	private class MyPagerAdapter extends PagerAdapter implements TitleProvider {
		public MyPagerAdapter(Context context) {
		}

		public int getCount() {
			return 1;
		}

		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(listView, 0);
			return listView;
		}

		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((ListView) view);
		}

		/**
		 * The page's key object is the view itself, so comparing identity is enough.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public String getTitle(int position) {
			return getString(R.string.show_conversation);
		}
	}
}
