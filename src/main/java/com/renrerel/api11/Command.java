/*
 * Turns numeric command codes, chosen from the timeline, into actions on a tweet: opening the
 * compose, conversation, user, search and share screens, and running favourite, retweet and post
 * calls through twitter4j on background threads. execute is the entry point; it checks whether the
 * tweet or its retweeted original is protected, then dispatches to the matching method, and the
 * skill codes also check and spend points held in Level. Network work runs on new threads and
 * hands results back to the UI through mHandler, the shared notification object and the activity's
 * timeline refresh. setTwitter must be called before any command that talks to the server, and
 * setStreaming decides whether the callback methods raise their own notifications.
 */
package com.renrerel.api11;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renrerel.api11.activity.ConversationActivity;
import com.renrerel.api11.activity.SearchActivity;
import com.renrerel.api11.activity.TweetActivity;
import com.renrerel.api11.activity.UserActivity;
import com.renrerel.api11.util.Consumer;
import com.renrerel.api11.util.Util;
import com.renrerel.api11.util.favstar;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class Command {
	// コマンドを追加したら，ここに使いたい数字を宣言
	// 数字は何でも構わない
	public static final int NOP = 0;
	/**
	 * The codes must stay distinct because execute switches on them; two equal values would fail
	 * to compile as duplicate case labels.
	 */
	public static final int CHECK_FAV = 15;
	public static final int TWEET = 1;
	public static final int FAVSTAR = 2;
	public static final int FAVORITE = 3;
	public static final int FAVORITE_DIALOG = 4;
	public static final int RETWEET = 5;
	public static final int RETWEET_DIALOG = 6;
	public static final int RETWEET_QUOTE = 7;
	public static final int REPLY = 8;
	public static final int SELECT = 9;
	public static final int MENU = 10;
	public static final int COPY = 11;
	public static final int FAVORITE_COPY = 12;
	public static final int USER = 13;
	public static final int TOFU = 14;
	public static final int STEAL_TL = 16;
	public static final int SHARE = 17;
	// skill
	public static final int MULTIPLE = 91;
	/**
	 * Of the skill codes, only MULTIPLE, NIGHT, INTRODUCE and DIRECT_REPLY have a case in execute;
	 * EX_URL, MEDIA_URL, CONV, RT_CONV and USERS, like HASH and URL below, reach its default
	 * branch, which only logs.
	 */
	public static final int EX_URL = 94;
	public static final int NIGHT = 93;
	public static final int MEDIA_URL = 92;
	public static final int DIRECT_REPLY = 90;
	public static final int INTRODUCE = 89;
	public static final int CONV = 97;
	public static final int RT_CONV = 95;
	public static final int USERS = 96;

	public static final int HASH = 98;
	public static final int URL = 99;

	/**
	 * Public and replaceable through setTwitter; every network method dereferences it on its
	 * worker thread, so it has to be set before the first such command runs.
	 */
	public Twitter twitter;
	private StatusView statusView;
	private TwitterNotification notification;
	private TimelineActivity activity;
	private Context context;
	private Level level;
	private AccountManager mAccountManager;

	/**
	 * While true, onRetweet, onFavorite and onUnfavorite return without doing anything.
	 */
	private boolean streaming = true; // ステータスのイベントを，全てstreamのみに依存するかどうか．

	/**
	 * Stores the collaborators only; the twitter client is not among them and arrives later
	 * through setTwitter.
	 */
	public Command(Context c, Level lv, StatusView sv, TwitterNotification n, TimelineActivity ac, AccountManager m) {
		super();
		this.context = c;
		this.level = lv;
		this.statusView = sv;
		this.notification = n;
		this.activity = ac;
		mAccountManager = m;
	}

	/**
	 * Created together with the Command, so it is bound to the looper of the constructing thread;
	 * worker threads post notifications and timeline refreshes through it so that they run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Called on the worker thread after a successful retweet; when streaming is off it posts the
	 * retweet notification through the handler, otherwise it does nothing.
	 */
	public void onRetweet(final User RetweetedUser, final Status status) { // RTされた時！！
		if (streaming == false) { // REST
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notification.show(context
							.getString(R.string.on_retweet));
				}
			});
		}
	}

	/**
	 * Same pattern for unfavourites: a notification through the handler, and only when streaming
	 * is false.
	 */
	public void onUnfavorite(final User UnfavedUser, final Status status) {
		if (streaming == false) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notification.show(context
							.getString(R.string.on_unfavorite));
				}
			});
		}
	}

	/**
	 * When streaming is off, awards experience for a favourite on the handler thread. Example:
	 * from a source that Util.isShootingStar accepts, with level 20 and a random part of 7, exp is
	 * 27 and 27 - 20 < 10 marks the extra case; any other source gets 1 to 100 and needs exp below
	 * 10 plus an exact fixed text.
	 */
	public void onFavorite(final User favedUser, final Status status) {
		if (streaming == false) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean Xtra = false;
					int exp;
					if (Util.isShootingStar(Util.removeTag(status.getSource()))) {
						exp = (int) (Math.random() * 150) + level.getLv();
						if (exp - level.getLv() < 10) {
							Xtra = true;
						}

					} else {
						exp = (int) (Math.random() * 100) + 1;
						if (exp < 10 && status.getText().equals("(´へωへ`*)")) {
							Xtra = true;
						}
					}

					// In the extra case, with Setting.flipTheBird on, a reply that quotes the exp
					// value is posted to the author of the favourited status; otherwise the usual
					// on_favorite message shows that name and the exp.
					if (Xtra == true && Setting.flipTheBird() == true) {
						final StatusUpdate statusUpdate = new StatusUpdate("@"
								+ favedUser.getScreenName()
								+ " ☝( ◠‿◠ )☝　「たったの" + exp
								+ "EXPか…ザコめ…」");
						statusUpdate.setInReplyToStatusId(status.getId());

						// Posted from a worker thread: this runnable runs on the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									twitter.updateStatus(statusUpdate);
								} catch (Exception e) {
									notification.error(e.getMessage());
								}
							}
						}).start();
						notification.show(context
								.getString(R.string.flipped_the_bird));
					} else {
						notification.show(context
								.getString(R.string.on_favorite,
										favedUser.getScreenName(), exp));
					}
					// Experience is added in both branches, after the notification, and whether or
					// not the reply post later succeeds.
					level.add(exp);
				}
			});
		}
	}

	public void setTwitter(Twitter tw) {
		twitter = tw;
	}

	/**
	 * Read by the three callbacks at call time, so a change affects only later events.
	 */
	public void setStreaming(boolean flag) {
		streaming = flag;
	}

	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if none does.
	 */
	public void openURL(String url) {
		Uri uri = Uri.parse(url);

		// ブラウザを開く
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	/**
	 * For a retweet the reply goes to the original author, with the original id as the reply
	 * target and its text passed along; the editor opens with the cursor at LAST and returns
	 * through REQUEST_TEXT.
	 */
	public void reply(Status s) {
		final Status status;
		if (s.isRetweet()) { // リツイートならリツイート先のユーザーを表示
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}

		// ツイート入力ウィンドウを開く
		Intent intent = new Intent(context, TweetActivity.class);
		intent.putExtra("screenName", status.getUser().getScreenName());
		intent.putExtra("inReplyToStatusId", status.getId());
		intent.putExtra("text", status.getText());
		intent.putExtra("cursor", TweetActivity.LAST);
		activity.startActivityForResult(intent, Setting.REQUEST_TEXT);
	}

	public void tweet(String text, int cursor) {
		// ツイート入力ウィンドウを開く
		Intent intent = new Intent(context, TweetActivity.class);

		// In broadcast mode the cursor argument is ignored and FIRST is always passed.
		if (Setting.broadcastMode()) { // 放送モードの処理
			// The regex takes everything from a '#' to the end of the latest status. For a last
			// post "hi #live now" the text gets " #live now" appended; with no latest status
			// getLastPost returns "null", which holds no '#', so the text goes through unchanged.
			Pattern p = Pattern.compile("#.+$");
			Matcher m = p.matcher(getLastPost());

			if (m.find()) {
				intent.putExtra("text", text + " " + m.group());// m.group()は#hogeみたいに正規表現に一致した文字列(ハッシュタグなどやりたい放題)
			} else {
				intent.putExtra("text", text);
			}
			intent.putExtra("cursor", TweetActivity.FIRST); // カーソルは再後端に持ってく
			activity.startActivityForResult(intent, Setting.REQUEST_TEXT);

		} else { // コーディネーターモードの処理
			// Outside broadcast mode the caller's cursor position is passed through as given.
			intent.putExtra("text", text);
			intent.putExtra("cursor", cursor);
			activity.startActivityForResult(intent, Setting.REQUEST_TEXT);
		}
	}

	/**
	 * Builds a fresh OptionMenu on each call and passes this Command to it together with the level
	 * and view.
	 */
	public void showDetail(Status status) {
		OptionMenu dialog = new OptionMenu(context, level, statusView, this);

		dialog.setData(status);

		dialog.show();
	}

	public void showConversation(Status status) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra("status", status);

		activity.startActivityForResult(intent, Setting.REQUEST_CONV);
	}

	public void showUser(User user) {
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("hasUserData", true);
		intent.putExtra("user", user);

		activity.startActivity(intent);
	}

	/**
	 * Calls fave only on yes; no leaves the status untouched.
	 */
	private void faveDialog(final Status status) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getString(R.string.favorite));
		alert.setMessage(context.getString(R.string.favorite_dialog));

		alert.setPositiveButton(context.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						fave(status);
					}
				});

		alert.setNegativeButton(context.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alert.show();
	}

	/**
	 * execute only reaches this for statuses whose original author is not protected.
	 */
	public void retweetDialog(final Status status) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.retweet);
		alert.setMessage(context.getString(R.string.retweet_dialog));

		alert.setPositiveButton(context.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						retweet(status);
					}
				});

		alert.setNegativeButton(context.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 何もしない
					}
				});

		alert.show();
	}

	/**
	 * Retweets by status.getId() as given, with no unwrapping of retweets; on success onRetweet
	 * runs on this worker thread and posts its message only when streaming is off.
	 */
	private void retweet(final Status status) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twitter.retweetStatus(status.getId());
					onRetweet(status.getUser(), status); // なんか操作終わった時に，実行しよ
				} catch (Exception e) {
					// Any exception, including a server failure, ends as an error notification
					// sent from this worker thread.
					notification.error(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Toggles the favourite on the original tweet, unwrapping retweets, on a worker thread.
	 */
	public void fave(Status s) {
		final Status target; // 対象
		if (s.isRetweet()) {
			target = s.getRetweetedStatus();
		} else {
			target = s;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The local map is updated for both the wrapper id and the original id before the
				// server call, so the timeline can show the new state at once; a failed call puts
				// both entries back.
				if (StatusList.isFavorited(target.getId())) {
					// When level.toggle() is true, a status that is already favourited is left
					// alone and the method returns early, skipping even the timeline refresh at
					// the end.
					if (level.toggle()) {
						return;
					}
					StatusList.putFavorite(s.getId(), false);
					StatusList.putFavorite(target.getId(), false);
					// With AirFav on, only the local map and the notifications change and no
					// request is sent.
					if (!level.AirFav()) {
						try {
							twitter.destroyFavorite(target.getId());

							onUnfavorite(target.getUser(), target); // なんか操作終わった時に，実行しよ
						} catch (Exception e) {
							// The favourite stays on the server, so the map shows it again.
							StatusList.putFavorite(s.getId(), true);
							StatusList.putFavorite(target.getId(), true);
							notification.error(e.getMessage());
						}
					} else {
						onUnfavorite(target.getUser(), target); // なんか操作終わった時に，実行しよ
					}
				} else {
					StatusList.putFavorite(s.getId(), true);
					StatusList.putFavorite(target.getId(), true);
					if (!level.AirFav()) {
						try {
							twitter.createFavorite(target.getId());
							onFavorite(target.getUser(), target); // なんか操作終わった時に，実行しよ
						} catch (Exception e) {
							StatusList.putFavorite(s.getId(), false);
							StatusList.putFavorite(target.getId(), false);
							notification.error(e.getMessage());
						}
					} else {
						// An air favourite posts its own fixed 1-exp notification because
						// onFavorite is not called; level.add(1) runs on this worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								notification.show(context
										.getString(
												R.string.on_favorite,
												target.getUser().getScreenName(),
												1));
							}
						});
						level.add(1);
					}
				}

				// Runs on every path except the early return, so the timeline redraws with the
				// map's new favourite state.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						activity.updateTimeline();
					}
				});
			}
		}).start();
	}

	/**
	 * Sends one createFavorite per remaining status, one after another on a single new thread; the
	 * local favourite map and the timeline are not touched. isFavorited here is the flag carried
	 * in the fetched status, not StatusList.
	 */
	public void favWithoutUpdate(final List<Status> statuses) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Skips retweets and already-favorited statuses and goes on with the rest of the
				// chunk.
				for (int i = 0; i < statuses.size(); i++) {
					if (statuses.get(i).isRetweet()
							|| statuses.get(i).isFavorited()) {
						continue;
					}
					try {
						twitter.createFavorite(statuses.get(i).getId());
					} catch (TwitterException e) {
						notification.error(e.getMessage());
					}

				}
			}
		}).start();
	}

	/**
	 * Favourites the status and posts its text again as a new status. fave and the update each run
	 * on their own thread, so their order at the server is not fixed; and because fave toggles, an
	 * already favourited status is unfavourited unless level.toggle() stops it.
	 */
	public void faveSteal(Status status) {
		fave(status);

		StatusUpdate statusUpdate;
		if (status.isRetweet()) {
			statusUpdate = new StatusUpdate(status.getRetweetedStatus()
					.getText());
		} else {
			statusUpdate = new StatusUpdate(status.getText());
		}
		// -1 is twitter4j's value for no reply target. The repost keeps the reply only when there
		// is one; for a retweet, the original's.
		Status original = status.isRetweet() ? status.getRetweetedStatus() : status;
		if (original.getInReplyToStatusId() != -1) {
			statusUpdate.setInReplyToStatusId(original.getInReplyToStatusId());
		}

		final StatusUpdate update = statusUpdate;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twitter.updateStatus(update);
				} catch (Exception e) {
					notification.error(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Level 5 and above posts directly on a worker thread, while below 5 the same text opens in
	 * the editor instead. The first call uses level_tweet with the current level and sets the eps
	 * flag, so later calls use a fixed text; the flag is set before the post is known to succeed.
	 */
	public void bals() {
		final StatusUpdate update;
		if (level.getLv() >= 5) {
			if (level.getEps()) {
				update = new StatusUpdate("(´へωへ`*)");
			} else {
				update = new StatusUpdate(context.getString(R.string.level_tweet,
						level.getLv()));
				level.setEps(true);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						twitter.updateStatus(update);
					} catch (Exception e) {
						notification.error(e.getMessage());
					}
				}
			}).start();
		} else {
			String text;
			if (level.getEps()) {
				text = "(´へωへ`*)";
			} else {
				text = context.getString(R.string.level_tweet,
						level.getLv());
				level.setEps(true);
			}
			tweet(text, TweetActivity.LAST);
		}
	}

	/**
	 * When the companion app's package is found, sends the original text to that component with
	 * ACTION_SEND; otherwise opens its store page.
	 */
	public void tofu(Status status) {
		if (isIntentAvailable(context, "com.product.kanzmrsw.tofubuster")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(new ComponentName(
					"com.product.kanzmrsw.tofubuster",
					"com.product.kanzmrsw.tofubuster.TofuBuster"));
			intent.setType("text/plain");
			if (status.isRetweet()) {
				intent.putExtra(Intent.EXTRA_TEXT, status.getRetweetedStatus()
						.getText());
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, status.getText());
			}
			context.startActivity(intent);
		} else {
			openURL("https://market.android.com/details?id=com.product.kanzmrsw.tofubuster");
		}
	}

	/**
	 * Checks only activities that answer ACTION_MAIN with CATEGORY_LAUNCHER and stops at the first
	 * matching package, so an installed app without a launcher entry counts as missing.
	 */
	public static boolean isIntentAvailable(Context c, String packageName) {
		// Intentに格納されているPackage名をもったActivityを探す
		boolean result = false;
		Intent mainIntent = new Intent(android.content.Intent.ACTION_MAIN, null);
		mainIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> installedAppsList = c.getPackageManager().queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo app : installedAppsList) {
			ActivityInfo apInfo = app.activityInfo;
			if (apInfo.packageName.equals(packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Skill that, after confirmation, favourites up to level-many recent tweets of the original
	 * author; it needs a point left and level.MilkyWay() to be true.
	 */
	private void nightHead(final Status s, final Context c) {
		final Status status;
		if (s.isRetweet()) {
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}

		if (level.PP_nightHead <= 0) {
			notification.show(context.getString(R.string.no_PP));
		} else if (!level.MilkyWay()) {
			notification.show(context.getString(R.string.no_lv));
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(R.string.milky_way);
			alert.setMessage(context.getString(R.string.skill_confirm,
					level.PP_nightHead, Level.PP_NIGHT_HEAD_MAX));

			alert.setPositiveButton(context.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							final ProgressDialog progDialog = ProgressDialog
									.show(c, "", "Please wait...", true);
							new Thread(new Runnable() {

								@Override
								public void run() {

									try {
										// Fetches page 1 with up to 100 tweets, and size caps that
										// at the level: level 30 with 100 fetched gives 30.
										ResponseList<Status> tmpStatuses = twitter
												.getUserTimeline(
														status.getUser()
																.getScreenName(),
														new Paging(
																1, 100));
										int size = Math.min(
												tmpStatuses.size(),
												level.getLv());

										// Splits the list into five slices, each handed to
										// favWithoutUpdate on its own thread. For size 23 the
										// bounds (23*i)/5 are 0, 4, 9, 13, 18 and 23, giving
										// slices of 4, 5, 4, 5 and 5; integer division keeps the
										// slices adjacent and covering every index.
										int div = 5;
										for (int i = 0; i < div; i++) {
											favWithoutUpdate(tmpStatuses
													.subList(
															(size * i) / div,
															(size * (i + 1))
																	/ div));
										}
										// The point is spent and saved once the slices have
										// started, not when they finish; a failed fetch spends
										// nothing.
										level.PP_nightHead--;
										level.save();
										progDialog.dismiss();
									} catch (TwitterException e) {
										if (progDialog.isShowing()) {
											progDialog.dismiss();
										}
										notification.error(e.getMessage());
									}
								}

							}).start();

						}
					});

			alert.setNegativeButton(context.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 何もしない
						}
					});

			alert.show();

		}
	}

	/**
	 * Skill needing a point and level 40: favourites the original through fave with the current
	 * client, then once more from each account in mAccountManager.
	 */
	private void multiple(Status s) {
		final Status status;
		if (s.isRetweet()) {
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}
		if (level.PP_multiple <= 0) {
			notification.show(context.getString(R.string.no_PP));
		} else if (level.getLv() < 40) {
			notification.show(context.getString(R.string.no_lv));
		} else {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(R.string.multiple);
			alert.setMessage(context.getString(R.string.skill_confirm,
					level.PP_multiple, Level.PP_MULTIPLE_MAX));

			alert.setPositiveButton(context.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							new Thread(new Runnable() {

								@Override
								public void run() {

									Twitter subTwitter;
									int num = mAccountManager.getAccountsCount();

									fave(status);
									// The point is spent before the other accounts run, so a
									// failure for one account does not refund it.
									level.PP_multiple--;
									level.save();
									// Each account gets its own client built from its token pair
									// and the app's consumer key and secret; an error is reported
									// and the loop goes on to the next account.
									for (int i = 0; i < num; i++) {
										ConfigurationBuilder confbuilder = new ConfigurationBuilder();
										confbuilder
												.setOAuthAccessToken(
														mAccountManager
																.getAccount(i)
																.getToken())
												.setUserStreamRepliesAllEnabled(
														false)
												.setOAuthAccessTokenSecret(
														mAccountManager
																.getAccount(i)
																.getTokenSecret())
												.setOAuthConsumerKey(
														Consumer.consumerKey())
												.setOAuthConsumerSecret(
														Consumer.consumerSecret());

										subTwitter = new TwitterFactory(
												confbuilder.build())
												.getInstance();
										try {
											subTwitter.createFavorite(status
													.getId());
										} catch (TwitterException e) {
											notification
													.error(e.getMessage());
										}
									}

								}
							}).start();

						}
					});

			alert.setNegativeButton(context.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 何もしない
						}
					});

			alert.show();
		}
	}

	/**
	 * Same extras as reply, but the editor cursor starts at BRAIN instead of LAST.
	 */
	private void directReply(Status s) {
		final Status status;
		if (s.isRetweet()) { // ユーザーに対するダイレクトリプライなのでRTの時は生ツイートに切り替わる
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}
		// ツイート入力ウィンドウを開く
		Intent intent = new Intent(context, TweetActivity.class);
		intent.putExtra("screenName", status.getUser().getScreenName());
		intent.putExtra("inReplyToStatusId", status.getId());
		intent.putExtra("text", status.getText());
		intent.putExtra("cursor", TweetActivity.BRAIN);
		activity.startActivityForResult(intent, Setting.REQUEST_TEXT);
	}

	/**
	 * Opens the editor with the original author's name in full-width parentheses and the cursor at
	 * FIRST.
	 */
	private void introduce(Status s) {
		Status status;
		if (s.isRetweet()) {
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}
		tweet("（@" + status.getUser().getScreenName() + "）", TweetActivity.FIRST);
	}

	/**
	 * Copies the original text into the editor rather than posting it, with the cursor at LAST.
	 */
	public void steal(Status status) {
		if (status.isRetweet()) {
			tweet(status.getRetweetedStatus().getText(), TweetActivity.LAST);
		} else {
			tweet(status.getText(), TweetActivity.LAST);
		}
	}

	/**
	 * Passes the status itself to the search screen, which reports back under REQUEST_SEARCH.
	 */
	private void search(Status status) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("status", status);
		activity.startActivityForResult(intent, Setting.REQUEST_SEARCH);
	}

	private void share(Status s) {
		Status status;
		if (s.isRetweet()) {
			status = s.getRetweetedStatus();
		} else {
			status = s;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				status.getUser().getScreenName()
						+ ": "
						+ status.getText()
						+ " "
						+ "[http://twitter.com/"
						+ status.getUser().getScreenName() + "/status/"
						+ status.getId() + "]");
		activity.startActivityForResult(intent, Setting.REQUEST_SHARE);
	}

	/**
	 * isLocked follows the original author for a retweet; it blocks RETWEET, RETWEET_DIALOG and
	 * SHARE with a locked notification, and the other commands ignore it.
	 */
	public void execute(int num, Status status) {
		boolean isLocked;
		if (status.isRetweet()) { // 鍵垢や鍵垢のリツイートは除外する
			isLocked = status.getRetweetedStatus().getUser().isProtected();
		} else {
			isLocked = status.getUser().isProtected();
		}

		switch (num) {
		case NOP:
			break;
		case TWEET:
			tweet("", TweetActivity.FIRST);
			break;
		case FAVSTAR:
			if (status.isRetweet()) {
				openURL(favstar.url(status.getRetweetedStatus().getUser()
						.getScreenName()));
			} else {
				openURL(favstar.url(status.getUser().getScreenName()));
			}
			break;
		case FAVORITE:
			fave(status);
			break;
		case FAVORITE_DIALOG:
			faveDialog(status);
			break;
		case RETWEET:
			if (isLocked) {
				notification.show(context.getString(R.string.locked));
			} else {
				retweet(status);
			}
			break;
		case RETWEET_DIALOG:
			if (isLocked) {
				notification.show(context.getString(R.string.locked));
			} else {
				retweetDialog(status);
			}
			break;
		case RETWEET_QUOTE:
			// The quote text starts with a space before the link, and cursor FIRST leaves room to
			// type in front of it.
			if (status.isRetweet()) {
				tweet(" https://twitter.com/#!/"
						+ status.getRetweetedStatus().getUser().getScreenName()
						+ "/status/" + status.getRetweetedStatus().getId(), TweetActivity.FIRST);
			} else {
				tweet(" https://twitter.com/#!/"
						+ status.getUser().getScreenName() + "/status/"
						+ status.getId(), TweetActivity.FIRST);
			}
			break;
		case REPLY:
			reply(status);
			break;
		case SELECT: // 上部バーが選択されたらここ！
			Log.d("icon", "上のタイトルバーを押せ");
			break;
		case MENU:
			showDetail(status);
			break;
		case COPY:
			steal(status);
			break;
		case FAVORITE_COPY:
			faveSteal(status);
			break;
		case USER:
			showUser(status.isRetweet()? status.getRetweetedStatus().getUser(): status.getUser());
			break;
		case TOFU:
			tofu(status);
			break;
		// Both favstar links use the original tweet: its author's name for FAVSTAR and its id for
		// CHECK_FAV.
		case CHECK_FAV:
			if (status.isRetweet()) {
				openURL(favstar.url(status.getRetweetedStatus().getId()));
			} else {
				openURL(favstar.url(status.getId()));
			}
			break;
		case STEAL_TL:
			search(status);
			break;
		case SHARE:
			if (isLocked) {
				notification.show(context.getString(R.string.locked));
			} else {
				share(status);
			}
			break;
		case MULTIPLE:
			multiple(status);
			break;
		case NIGHT:
			nightHead(status, context);
			break;
		case INTRODUCE:
			introduce(status);
			break;
		case DIRECT_REPLY:
			directReply(status);
			break;
		// Unknown codes, including the declared ones without a case, only produce a debug log.
		default:
			Log.d("error", "errorじゃねーの？");
		}
	}

	// 最新のツイートを取得
	private String getLastPost() {
		Status s = activity.getLastStatus();

		// 無いときは文字列"null"を返す
		if (s == null) {
			// Returning the literal "null" keeps tweet from handing a null input to
			// Pattern.matcher, which would throw NullPointerException.
			return "null";
		}

		return s.getText();
	}
}
