/*
 * Runs a once-a-day maintenance task through start intents whose action picks the work. The start
 * action schedules a repeating alarm that sends the interval action back to this same service. The
 * stop action cancels that alarm by rebuilding an equal pending intent. Each interval run
 * refreshes the default account's blocked-user list on a worker thread and deletes external cache
 * files more than a day old. The service keeps no state between calls; the alarm held by the
 * system is what links them.
 */
package com.renrerel.api11.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renrerel.api11.Account;
import com.renrerel.api11.AccountManager;
import com.renrerel.api11.util.Consumer;
import com.renrerel.api11.util.Util;

import java.io.File;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class AvatarCollectionService extends Service {
	public static final String START_ACTION = "start";
	public static final String INTERVAL_ACTION = "interval";
	public static final String STOP_ACTION = "stop";

	/**
	 * Binding is not supported; all work arrives through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// The action string selects one of three branches, and any other action does nothing.
		if (START_ACTION.equals(intent.getAction())) {
			// 初回起動、タイマーをセット

			Intent tmpIntent = new Intent();
			tmpIntent.setClass(this, AvatarCollectionService.class);
			tmpIntent.setAction(INTERVAL_ACTION);
			// Request code 0 and this exact intent (class plus action) must match the one built in
			// the stop branch, since the system matches pending intents by them and cancel only
			// removes an equal one.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					tmpIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The first run is one minute from now, then about once a day. Inexact repeating lets
			// the system batch the alarm, and RTC does not wake a sleeping device, so a run may
			// come later.
			alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + 60 * 1000, AlarmManager.INTERVAL_DAY,
					pendingIntent);
		} else if (INTERVAL_ACTION.equals(intent.getAction())) {
			// ブロックユーザ取得と古いキャッシュの削除を行う

			final AccountManager accountManager = new AccountManager(this);
			// Access token and secret come from the default account, while the consumer key and
			// secret come from Consumer, which falls back to its defaults for invalid settings.
			final Account account = accountManager.getDefaultAccount();

			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthAccessToken(account.getToken())
					.setOAuthAccessTokenSecret(account.getTokenSecret())
					.setOAuthConsumerKey(Consumer.consumerKey())
					.setOAuthConsumerSecret(Consumer.consumerSecret());
			final Twitter twitter = new TwitterFactory(confbuilder.build())
					.getInstance();

			// ユーザブロック取得
			// Fetched on a worker thread, since this runs on the main thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						// A failure fetching or saving the block list is only logged, and the
						// cache cleanup below runs either way.
						long[] blockingIds = twitter.getBlocksIDs().getIDs();
						accountManager.setBlockingUsers(blockingIds, account);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			// 1日以上経過したキャッシュファイルを削除
			if (Util.storageWriteable()) {
                File dir = getExternalCacheDir();

                // Only entries directly in the cache directory are checked. A subdirectory goes
                // only if it is old and empty, since File.delete does not remove a non-empty
                // directory.
                if (dir.isDirectory()) {
                    String[] list = dir.list();
                    for (int i = 0; i < list.length; i++) {
                        File file = new File(dir, list[i]);
                        long nowTime = System.currentTimeMillis();
                        // Age is measured from last modification. A file written 25 hours ago
                        // gives 90,000,000 ms, above the 86,400,000 ms of INTERVAL_DAY, so it is
                        // deleted; one written 23 hours ago stays.
                        if (nowTime - file.lastModified() > AlarmManager.INTERVAL_DAY) {
                            file.delete();
                        }
                    }
                }
            }

		} else if (STOP_ACTION.equals(intent.getAction())) {
			// タイマーを破棄

			Intent tmpIntent = new Intent();
			tmpIntent.setClass(this, AvatarCollectionService.class);
			tmpIntent.setAction(INTERVAL_ACTION);
			// Built identically to the start branch so that cancel finds and removes that alarm.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					tmpIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		// Each start does the work its intent names, so the service is not restarted without one.
		return START_NOT_STICKY;
	}
}
