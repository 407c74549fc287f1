/*
 * Composes a status and posts it to every account checked in the account dialog, using one
 * background thread and one client per account. onCreate fills the editor from the launching
 * intent's extras, which can make it a plain tweet, a reply, or a reply with the cursor placed
 * before the final character. Picking an image either stores the file so that the post uploads it
 * through Twitter's own media upload, or uploads it at once to yfrog and appends the returned URL
 * to the text. Worker threads report back only through mHandler, because toasts, sounds and view
 * updates must run on the main thread. While this screen is open it is registered with the user
 * stream listener, and non-retweet statuses from that stream are shown in mTweetView.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrerel.api11.AccountManager;
import com.renrerel.api11.Level;
import com.renrerel.api11.MyUserStreamInterface;
import com.renrerel.api11.R;
import com.renrerel.api11.Setting;
import com.renrerel.api11.UserStreamListenerImpl;
import com.renrerel.api11.util.Consumer;
import com.renrerel.api11.util.Dip;
import com.renrerel.api11.util.MorseCode;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TweetActivity extends Activity implements View.OnClickListener,
		TextWatcher, MyUserStreamInterface {

	private Button postButton, uploadButton, accountButton, pasteButton;
	private SharedPreferences setting;
	private File imageFile;
	private TextView mTweetView;

	private boolean hasImage;
	public static final int FIRST = 0;
	public static final int LAST = 1;
	public static final int BRAIN = 2;
	private AccountManager mAccountManager;

	/**
	 * One flag per account index in mAccountManager, marking which accounts receive the post. It
	 * is sized once in onCreate, so it assumes the account count does not change while the screen
	 * is open.
	 */
	private boolean[] mTweetAccounts;

	private EditText editText;
	private TextView textSize;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Both flags in one call, since a second call would replace the first.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Canceled is the default result; only the post branch of onClick replaces it with
		// RESULT_OK.
		this.setResult(RESULT_CANCELED);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Dip.set(metrics.scaledDensity);

		setting = PreferenceManager.getDefaultSharedPreferences(this);

		if (setting.getBoolean("horizon", true)) {
			setContentView(R.layout.tweet_horizontal);
		} else {
			setContentView(R.layout.tweet);
		}

		mAccountManager = new AccountManager(this);
		int accountSize = mAccountManager.getAccountsCount();
		mTweetAccounts = new boolean[accountSize];

		// Preselects only the account whose id matches the default account, so a fresh screen
		// posts to one account until the dialog changes this.
		for (int i = 0; i < accountSize; i++) {
			if (mAccountManager.getAccount(i).getId() == mAccountManager
					.getDefaultAccount().getId()) {
				mTweetAccounts[i] = true;
			} else {
				mTweetAccounts[i] = false;
			}
		}

		hasImage = false;
		Level level = new Level(this);
		mVuvuzela = level.vuvuzela();
		
		Bundle extra = getIntent().getExtras();
		String text;
		if (extra != null) {
			// getLong returns 0 when the key is absent, so 0 selects a plain tweet with the
			// supplied text. A nonzero id makes this a reply prefixed with "@screenName".
			replyId = extra.getLong("inReplyToStatusId");
			if (replyId == 0) {
				text = extra.getString("text");
				setTitle(getText(R.string.tweet));
			} else if (extra.getInt("cursor", FIRST) == BRAIN) {
				// The text ends in a pair of full-width brackets, and the BRAIN cursor branch
				// below puts the caret just before the last one. For "@bob（）" (length 6), the
				// selection goes to 5, between the brackets.
				text = "@" + extra.getString("screenName") + "（）";
				setTitle(getString(R.string.to_brain, extra.getString("screenName")));
			} else {
				text = "@" + extra.getString("screenName") + " ";
				setTitle(extra.getString("screenName") + ": "
						+ extra.getString("text"));
			}
		} else {
			// With no extras, -1 is the id that tweet() treats as "not a reply".
			replyId = -1;
			text = "";
			setTitle("ツイート");
		}
		// The preference appends a fixed phrase. In the BRAIN case, the length-1 caret then lands
		// inside that phrase instead of between the brackets.
		if (setting.getBoolean("choco", false)) {
			text = text + " その点トッポってすげぇよな、最後までチョコたっぷりだもん。";
		}

		editText = (EditText) findViewById(R.id.TweetContent);
		editText.setText(text);
		int cursor = extra != null ? extra.getInt("cursor", FIRST) : FIRST;
		// The caret ends at the start of the text. LAST, or any other value, places it at the end.
		if (cursor == FIRST) {
			editText.setSelection(0, editText.getText().length());
			editText.setSelection(0);
		} else if (cursor == BRAIN) {
			editText.setSelection(editText.length() - 1);
		} else {
			editText.setSelection(editText.length());
		}
		
		this.editText.addTextChangedListener(this);

		postButton = (Button) findViewById(R.id.TweetButton);
		uploadButton = (Button) findViewById(R.id.UploadButton);
		accountButton = (Button) findViewById(R.id.AccountButton);
		pasteButton = (Button) findViewById(R.id.PasteButton);

		postButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		pasteButton.setOnClickListener(this);
		
		textSize = (TextView)findViewById(R.id.textSize);
		mTweetView = (TextView)findViewById(R.id.TweetView);
		
		// The counter shows the characters left out of 140. For example, 150 characters shows -10
		// and disables posting, and empty text also disables it.
		textSize.setText(String.valueOf(140 - this.editText.length()));
		if(140 - this.editText.length() < 0 || this.editText.length() == 0) {
			postButton.setEnabled(false);
		}
		
		// Registers this screen so that onStatus receives stream statuses. The post branch calls
		// finishActivity on the same listener before finishing.
		UserStreamListenerImpl.getInstance().setActivity(this);
	}

	@Override
	public void onClick(View v) {
		if (v == postButton) {
			String text = editText.getText().toString();
			// A fixed command string opens SecretActivity and closes this screen without posting
			// anything.
			if (text.equals("上上下下左右左右BA")) {
				Intent intent = new Intent(this, SecretActivity.class);
				this.startActivityForResult(intent, Setting.REQUEST_SECRET);
				this.finish();
			} else if (MorseCode.isMorseCommand(text)) {
				// A Morse command is not posted. The first three characters are dropped, and the
				// editor text is replaced by the parsed result.
				this.editText.setText(MorseCode.parseMorseCode(text.substring(3, text.length())));

			} else if (imageThread != null && imageThread.isAlive()) {
				// The upload's URL is not in the text yet, so the post waits for it.
				Toast.makeText(this, getText(R.string.uploading), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				this.setResult(Activity.RESULT_OK, intent);
				// Upload service "0" sends the stored image with the text through the Twitter
				// provider. Any other service has already put the image URL into the text, so a
				// plain tweet is enough. A non-numeric preference value makes parseInt throw here.
				if (hasImage
						&& (Integer.parseInt(setting.getString("uploadService",
								"0")) == 0)) {
					tweetWithImage(text, replyId);
				} else {
					tweet(text, replyId);
				}
				// The post threads are already started and keep running after finish(). Their
				// results arrive through mHandler as application-context toasts.
				UserStreamListenerImpl.getInstance().finishActivity();
				this.finish();
			}
		} else if (v == uploadButton) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, Setting.REQUEST_PICK);
		} else if (v == accountButton) {
			final int size = mAccountManager.getAccountsCount();
			final String[] items = new String[size];
			// The dialog edits a copy of the flags, so Cancel leaves mTweetAccounts unchanged and
			// only OK copies the choices back.
			final boolean[] checkedItems = new boolean[size];

			for (int i = 0; i < size; i++) {
				items[i] = "@" + mAccountManager.getAccount(i).getScreenName();
				checkedItems[i] = mTweetAccounts[i];
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getText(R.string.dialog_title));
			builder.setMultiChoiceItems(items, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems[which] = isChecked;
						}
					});
			builder.setPositiveButton(getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							for (int i = 0; i < size; i++) {
								mTweetAccounts[i] = checkedItems[i];
							}
						}
					});
			builder.setNegativeButton(getText(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
		} else if (v == pasteButton) {
			if (mVuvuzela) {
				// With the level's vuvuzela flag on, the button appends a fixed run of characters
				// instead of duplicating text.
				editText.getText().append("ブォオオオオオオオオオオ");
			} else {
				int size = editText.getText().length();
				if (size >= 1) {
					int cursorPosition = editText.getSelectionStart();

					// With the caret at the end, the last character is repeated, so "abc" becomes
					// "abcc". Otherwise, the text from the caret to the end is inserted at the
					// caret: "abc" with the caret at 1 becomes "abcbc". Empty text is left alone.
					if (size == cursorPosition) {
						editText.getText().append(
								editText.getText().charAt(
										editText.getText().length() - 1));
					} else {
						editText.getText().insert(
								cursorPosition,
								editText.getText().subSequence(cursorPosition,
										editText.getText().length()));
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate: 0 means a new tweet, -1 means no extras, and anything else is the status
	 * being replied to.
	 */
	private long replyId;
	private boolean mVuvuzela;
	/**
	 * Holds the yfrog upload started in onActivityResult. The post branch refuses to post while
	 * this thread is still alive.
	 */
	private Thread imageThread;

	private void tweet(String text, long id) {
		final StatusUpdate status = new StatusUpdate(text);
		if (id != -1) {
			status.setInReplyToStatusId(id);
		}
		// Each checked account gets its own Twitter client, built from that account's tokens and
		// the shared consumer key. The post is sent on a separate thread, so two checked accounts
		// give two independent posts, two success toasts, and separate error reports.
		for (int i = 0; i < mTweetAccounts.length; i++) {
			if (mTweetAccounts[i]) {
				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
				confbuilder
						.setOAuthAccessToken(
								mAccountManager.getAccount(i).getToken())
						.setOAuthAccessTokenSecret(
								mAccountManager.getAccount(i).getTokenSecret())
						.setOAuthConsumerKey(Consumer.consumerKey())
						.setOAuthConsumerSecret(Consumer.consumerSecret());
				final Twitter twitter = new TwitterFactory(confbuilder.build())
						.getInstance();
				Thread tweetThread = new Thread(new Runnable() {
					public void run() {
						try {
							// The StatusUpdate is shared by every thread started in this loop.
							twitter.updateStatus(status);
							mHandler.post(new Runnable() {
								public void run() {
									if (Setting.sounds()) {
										MediaPlayer player = MediaPlayer.create(
												getApplicationContext(),
												R.raw.posted);
										player.setOnCompletionListener(releasePlayer);
										player.start();
									}
									Toast.makeText(getApplicationContext(),
											getText(R.string.posted),
											Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							error(e.getMessage());
						}
					}
				});
				tweetThread.start();
			}
		}
	}

	private void tweetWithImage(String text, long id) {
		for (int i = 0; i < mTweetAccounts.length; i++) {
			if (mTweetAccounts[i]) {
				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
				confbuilder
						.setOAuthAccessToken(
								mAccountManager.getAccount(i).getToken())
						.setOAuthAccessTokenSecret(
								mAccountManager.getAccount(i).getTokenSecret())
						.setOAuthConsumerKey(Consumer.consumerKey())
						.setOAuthConsumerSecret(Consumer.consumerSecret());
				// This selects Twitter's own media upload. upload(imageFile, text) then sends the
				// image with the text as its message for each checked account.
				confbuilder.setMediaProvider("TWITTER");
				Configuration conf = confbuilder.build();
				final ImageUpload imageUpload = new ImageUploadFactory(conf)
						.getInstance();
				Thread tweetThread = new Thread(new Runnable() {
					public void run() {
						try {
							imageUpload.upload(imageFile, text);
							mHandler.post(new Runnable() {
								public void run() {
									if (Setting.sounds()) {
										MediaPlayer player = MediaPlayer.create(
												getApplicationContext(),
												R.raw.posted);
										player.setOnCompletionListener(releasePlayer);
										player.start();
									}
									Toast.makeText(getApplicationContext(),
											getText(R.string.posted),
											Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							error(e.getMessage());
						}
					}
				});
				tweetThread.start();
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Posting is enabled only for 1 to 140 characters, matching the check in onCreate.
		if(140 - s.length() < 0 || s.length() == 0) {
			postButton.setEnabled(false);
		} else {
			postButton.setEnabled(true);
		}
		textSize.setText(String.valueOf(140 - s.length()));
		if (this.editText != null && this.mTweetView != null) {
			// mTweetView is hidden once the editor's bottom padding leaves less room than one line
			// height plus the extended bottom padding. It is shown again when there is enough
			// room.
			if (this.editText.getExtendedPaddingBottom()
					+ this.editText.getLineHeight() > this.editText
					.getTotalPaddingBottom()) {
				this.mTweetView.setVisibility(View.INVISIBLE);
			} else {
				this.mTweetView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called from worker threads, so the toast is posted to the main thread. The message is only
	 * logged, and the user sees the generic error string.
	 */
	private void error(String str) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), getText(R.string.error),
						Toast.LENGTH_SHORT).show();
			}
		});
		Log.d("error", str);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful image pick is handled. The chosen Uri is resolved to a file path
		// through its Media.DATA column.
		if (requestCode == Setting.REQUEST_PICK && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = getContentResolver();
			String[] columns = { Media.DATA };
			Cursor c = cr.query(uri, columns, null, null, null);
			c.moveToFirst();
			imageFile = new File(c.getString(0));
			c.close();
			// hasImage is set only when the resolved path exists. A missing file leaves the
			// previous image state as it was.
			if (imageFile.exists()) {
				hasImage = true;
				if (Integer
						.parseInt(setting.getString("uploadService", "0")) == 0) {
					// For service "0", nothing is uploaded yet; the upload happens in
					// tweetWithImage when the post button is pressed.
					Toast.makeText(getApplicationContext(),
							getText(R.string.uploaded),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getText(R.string.uploading),
							Toast.LENGTH_SHORT).show();
					ConfigurationBuilder confbuilder = new ConfigurationBuilder();
					confbuilder.setOAuthAccessToken(
							mAccountManager.getDefaultAccount().getToken())
							.setOAuthAccessTokenSecret(
									mAccountManager.getDefaultAccount()
											.getTokenSecret())
							.setOAuthConsumerKey(Consumer.consumerKey())
							.setOAuthConsumerSecret(Consumer.consumerSecret());
					Configuration conf = confbuilder.build();
					// This upload always uses the default account's tokens, whichever accounts are
					// checked for posting. The returned URL is appended to the editor on the main
					// thread, which also re-runs the character count.
					final ImageUpload imageUpload = new ImageUploadFactory(conf)
							.getInstance(MediaProvider.YFROG);
					imageThread = new Thread(new Runnable() {
						public void run() {
							try {
								final String url = imageUpload
										.upload(imageFile);
								mHandler.post(new Runnable() {
									public void run() {
										editText.setText(editText.getText()
												.toString() + " " + url);
									}
								});
							} catch (Exception e) {
								error(e.getMessage());
							}
						}
					});
					imageThread.start();
				}
			}
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so posted Runnables run there
	 * and can touch views and show toasts.
	 */
	final private Handler mHandler = new Handler();

	/** Frees each posted sound's player once it has played. */
	final private MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	@Override
	public void onStatus(final Status status) {
		// Retweets are skipped. Other statuses are shown as a bold screen name followed by the
		// status text, rendered through Html.fromHtml on the main thread.
		if (!status.isRetweet()) {
			mHandler.post(new Runnable() {
				public void run() {
					mTweetView.setText(Html.fromHtml("<b>"
							+ status.getUser().getScreenName() + "</b>: "
							+ status.getText()));
				}
			});
		}
	}

	@Override
	public void onBlock(User source, User blockedUser) {
		
	}

	@Override
	public void onUnblock(User source, User unblockedUser) {
		
	}

	@Override
	public void onFavorite(User favUser, User me, Status status) {

	}

	@Override
	public void onFollow(User follow, User me) {
		
	}

	@Override
	public void onRetweet(User RTUser, User me, Status status) {
		
	}

	@Override
	public void onSteal(User SendUser, Status status) {
		
	}

	@Override
	public void onReply(User SendUser, Status status) {
		
	}

	@Override
	public void onUnfavorite(User favUser, User me, Status status) {
		
	}

	@Override
	public void onDeletionNotice(StatusDeletionNotice deletionNotice) {
		
	}
	

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// This only passes the change on. The layout chosen from the horizon preference in
		// onCreate is not chosen again here.
		super.onConfigurationChanged(newConfig);
	}
}
