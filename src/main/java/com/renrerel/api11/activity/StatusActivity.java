/*
 * Shows a single tweet, named by the "id" extra, in a one-page ViewPager with a title indicator,
 * using a TimelineActivity subclass and its ListView. onCreate builds a Twitter client from the
 * default account, sets up the list and Command, applies display settings through reset, then
 * starts DownloadTweetTask. The task fetches the tweet, preloads its author's icon and calls
 * loadLastStatus off the main thread; onPostExecute adds the tweet to mStatusList and refreshes
 * the list. Taps on a list item run one of three configured commands, chosen by which fifth of the
 * screen width the finger went down in, recorded by onTouch before the click arrives.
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
import android.view.MenuInflater;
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

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class StatusActivity extends TimelineActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener{
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private TitlePageIndicator mIndicator;
	/**
	 * Passed to icon.load inside the AsyncTask, where this would name the task instead.
	 */
	private TimelineActivity mActivity = this;
	private StatusView statusView;
	private Twitter twitter = null;
	private Command command;
	private StatusList mStatusList = new StatusList();
	private Account mAccount;
	private AccountManager mAccountManager;
	String myName="null";
	twitter4j.Status lastStatus = null;
	private ListView listView;
	private int deviceWidth;
	/**
	 * Set on ACTION_DOWN and read by the click and long-click handlers that follow.
	 */
	private int touchPosition; //0が左端、4が右端、それ以外は中央
	private TimelineAdapter twitterAdapter;
	private TwitterNotification twitterNotification;
	private Icon icon = Icon.getInstance();
	Level lv;
	private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        twitterNotification = TwitterNotification.getInstance(this);
        mAccountManager = new AccountManager(this);
        
        // The Twitter client and the screen name shown below are both built from this default
        // account.
        mAccount = mAccountManager.getDefaultAccount();
        
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
    	confbuilder
    	.setOAuthAccessToken(mAccount.getToken())
    	.setOAuthAccessTokenSecret(mAccount.getTokenSecret())
    	.setOAuthConsumerKey(Consumer.consumerKey())
    	.setOAuthConsumerSecret(Consumer.consumerSecret());
    	twitter = new TwitterFactory(confbuilder.build()).getInstance();
        
        setContentView(R.layout.conversation);
        statusView = new StatusView(this, icon);
        
        
        mPagerAdapter = new MyPagerAdapter(this);
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // The adapter has only one page, so setting the current item to 1 on the pager and
        // indicator asks for a page beyond the last.
        mViewPager.setCurrentItem(1);
        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setCurrentItem(1);
        lv = new Level(getApplicationContext(), mIndicator, twitterNotification);
        
        listView = new ListView(this);
        listView.setOnTouchListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(0);
        // The adapter shows mStatusList, so adding to that list and calling updateTimeline is how
        // the downloaded tweet appears.
        twitterAdapter = new ConversationAdapter(mStatusList, statusView, -1L);

        listView.setAdapter(twitterAdapter); 
        
        command = new Command(this, lv, statusView, twitterNotification, this, mAccountManager);
        command.setTwitter(twitter);
        
        // reset needs command, listView and mIndicator, so it runs only after they exist.
        reset();
        
        myName = mAccount.getScreenName();
        statusView.setMyName(myName);
        
        Bundle extra = getIntent().getExtras();
        
        if (extra!=null) {
        	// The extra is cast straight to Long; the list is cleared and refreshed before the
        	// download so no earlier item stays on screen.
        	long id = (Long) extra.get("id");
        	mStatusList.clear();
            updateTimeline();
            getStatus(id);
        } 


    }
    
    private void getStatus(long id) {
    	try {
	    	// The download runs in an AsyncTask; an exception thrown while starting it goes to
	    	// error.
	    	DownloadTweetTask task = new DownloadTweetTask();
			task.execute(id);
    	} catch (Exception e) {
    		error(e.getMessage());
    	}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.shootingstar_menu, menu);
	    return true;
	}
	
    /**
     * Every item, including an unknown one, returns true, marking the selection as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_write:
                command.tweet("", TweetActivity.FIRST);
                break;
            case R.id.menu_setting:
            	Intent i = new Intent(this, SettingActivity.class);
            	// REQUEST_PREF makes onActivityResult re-apply settings when the user returns.
            	startActivityForResult(i, Setting.REQUEST_PREF);
            	break;
            case R.id.menu_favstar:
				try {
					command.openURL(favstar.url(myName));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} 
            	break;
            case R.id.menu_connect:
            	// This entry only shows a message and performs no action.
            	twitterNotification.show(getString(R.string.cannot));
            	
            	break;
            case R.id.menu_hoge:
            	command.bals();
            	twitterNotification.show(getText(R.string.epsilon_man));
            	break;
            case R.id.menu_save:
            	lv.save();
            	lv.showExp();
            	break;
        }
        return true;
    }
    
    /**
     * twitterAdapter(リスト)の更新を行う
     */
    public void updateTimeline(){

    	try {
        // Before notifying, the first visible row and its top offset are read and then restored,
        // so the list keeps its scroll position when items change; with no rows there is nothing
        // to keep.
        if(listView.getChildCount() != 0){
        	View topView = listView.getChildAt(0);
        	int y = topView.getTop();
        	int position = listView.getFirstVisiblePosition();
        	twitterAdapter.notifyDataSetChanged();
            // A zero offset means the row is flush with the top, so it is not re-applied.
            if(y != 0) listView.setSelectionFromTop(position, y);
        }else{
        	twitterAdapter.notifyDataSetChanged();
        }
    	} catch (Exception e) {
    		error(e.getMessage());
    	}
    }
    
    
    /**
     * タッチリスナ
     * どこをタッチしたかで5種類に場合わけ
     */
    public boolean onTouch(View v, MotionEvent event){
    	switch(event.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		// getX is a float, so this is the touch's percentage of the width divided by 20,
    		// truncated: with width 480, x=100 gives 20.8/20 = 1 (centre) and x=470 gives 97.9/20
    		// = 4 (right). Only x equal to the full width gives 5, which falls to the centre case.
    		touchPosition = (int)(event.getX()/deviceWidth*100/20);
    		break;
    	case MotionEvent.ACTION_MOVE:
    		break;
    	case MotionEvent.ACTION_UP:
    		break;
    	}
    	// Returning false leaves the event to the ListView, so its click and long-click handlers
    	// still fire after touchPosition is set.
    	return false;
    }
    
    /**
     * クリックリスナ
     * 3種のコマンドをタッチした場所によって呼び分け
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
           	twitter4j.Status status = mStatusList.get(position);
    	// Zone 0 is the left fifth and zone 4 the right fifth; every other value, including 5,
    	// runs the centre command.
    	switch(touchPosition){
    	case 0:
    		command.execute(Setting.getLeftCommand(), status);
    		break;
    	case 4:
    		command.execute(Setting.getRightCommand(), status);
    		break;
    	default:
    		command.execute(Setting.getCenterCommand(), status);
    		break;
    	}
    }
    
    /**
     * ロングクリックリスナ
     * 3種のロングクリックコマンドをタッチした場所によって呼び分け
     */
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id){
    	twitter4j.Status status = mStatusList.get(position);
    	switch(touchPosition){
    	case 0:
    		command.execute(Setting.getLeftLongCommand(), status);
    		break;
    	case 4:
    		command.execute(Setting.getRightLongCommand(), status);
    		break;
    	default:
    		command.execute(Setting.getCenterLongCommand(), status);
    		break;
    	}
    	// Returning true consumes the long click so no plain click follows it.
    	return true;
    }
    
    
    /**
     * Statusクラスやandroidの設定を変更し、表示に反映
     */
    private void reset(){
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // deviceWidth sets the touch zones and scaledDensity drives Dip's conversions used below,
        // so both are reread on every reset, including after rotation.
        deviceWidth = metrics.widthPixels;
    	Dip.set(metrics.scaledDensity);
    	
    	command.setStreaming(false);
    	
    	// The theme is read on each reset, so returning from settings re-applies the colours.
    	int theme = Setting.getTheme();
    	statusView.initializeSetting();
    	listView.setFastScrollEnabled(Setting.fastScroll());
    	
    	LinearLayout ll = (LinearLayout)findViewById(R.id.LLayout);
    	
        mIndicator.setFooterLineHeight(Dip.getInt(1));
        mIndicator.setFooterIndicatorHeight(Dip.getInt(2));
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        mIndicator.setTitlePadding(Dip.getInt(30));
        mIndicator.setTextSize(Dip.getFloat(12));
        mIndicator.setSelectedBold(true);
        
    	// A theme other than WHITE or BLACK leaves the colours as they were.
    	if(theme==Setting.WHITE) {
    		ll.setBackgroundColor(Color.WHITE);
    		mIndicator.setTextColor(Color.rgb(0x80, 0x80, 0x80));
            mIndicator.setFooterColor(Color.rgb(0, 0x99, 0xcc));
            mIndicator.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
            mIndicator.setSelectedColor(Color.WHITE);
            listView.setDivider(getResources().getDrawable(R.drawable.listview_white_divider));
    	}
    	else if(theme==Setting.BLACK) {
    		ll.setBackgroundColor(Color.BLACK);
    		mIndicator.setBackgroundColor(Color.rgb(0, 0x23, 0x37));
            mIndicator.setFooterColor(Color.rgb(0, 0x99, 0xcc));
            mIndicator.setTextColor(Color.rgb(0x60, 0x60, 0x60));
            mIndicator.setSelectedColor(Color.WHITE);
            listView.setDivider(getResources().getDrawable(R.drawable.listview_black_divider));
    	}
    }
    
    /**
     * @param str エラーメッセージ
     */
    private void error(String str){
    	// Posting through mHandler lets this be called from DownloadTweetTask's background thread
    	// while the notification is shown on the thread that owns the handler.
    	mHandler.post(new Runnable() {
    		public void run() { 
    			twitterNotification.show(getText(R.string.error));
    		}
    	});
    	Log.d("error", str);

    }
    
    /**
     * Activityが壊れないように回転にしたときのメソッド
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rereads the width and density so touch zones and sizes match the new orientation.
		reset();
	}
  
    /**
     * 各種Activityを呼び出したときの、呼び出し先Activityの処理に応じて、
     * 呼び出し元Activityもそれに対応するように対処できるようにするためのメソッド
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

    	// Only a return from the settings screen, whatever its result code, triggers a reset.
    	if(requestCode == Setting.REQUEST_PREF){
    		reset();
    	}
    }
    
    /**
     * Holds a status set by other code; this class only stores and returns it.
     */
    public void setLastStatus(twitter4j.Status s){
    	lastStatus = s;
    }
    
    public twitter4j.Status getLastStatus(){
    	return lastStatus;
    }
    
    private class MyPagerAdapter extends PagerAdapter implements TitleProvider{
    	public MyPagerAdapter(Context context) {
    	}

    	@Override
    	public int getCount() {
    		// Always one page, the list of the tweet.
    		return 1;
    	}
    	
    	@Override
    	public Object instantiateItem(View collection, int position) {
            ((ViewPager)collection).addView(listView,0);
            return listView;
    	}

    	@Override
    	public void destroyItem(View collection, int position, Object view) {
    		((ViewPager)collection).removeView((ListView)view);
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view==object;
    	}

    	@Override
    	public String getTitle(int pos) {
    		return getString(R.string.status);
    	}
    }
    
    public class DownloadTweetTask extends AsyncTask<Long, Void, twitter4j.Status> {

    	@Override
    	protected twitter4j.Status doInBackground(Long... ids) {
    		twitter4j.Status result = null;
		    try {
		    	// result is set before the icon and last-status steps, so if one of those throws,
		    	// the tweet is still returned and shown.
		    	result = twitter.showStatus(ids[0]);
		    	
		    	String iconURL;
		    	// For a retweet the icon of the original author is loaded, not that of the
		    	// retweeting user.
		    	if(result.isRetweet())
		    		iconURL = result.getRetweetedStatus().getUser().getProfileImageURL().toString();
		    	else
		    		iconURL = result.getUser().getProfileImageURL().toString();
		    	
		    	icon.load(iconURL, mActivity); //アイコンをキャッシュに読み込む
		    	
		    	loadLastStatus(twitter);
			} catch (Exception e) {
				error(e.getMessage());
			} 
    	   
    	    return result;
    	}

    	@Override
    	protected void onPostExecute(twitter4j.Status result) {
    		// A null result, from a failed showStatus, leaves the list unchanged; the error was
    		// already reported in doInBackground.
    		if (result!=null) {
    			mStatusList.add(result);
    			updateTimeline();
    		}
    	}
    }
}
