/*
 * Provides the settings screen, loading preferences from a resource and wiring six of its entries
 * to click handlers that add, delete or configure accounts and keywords. Adding an account starts
 * OAuthActivity for a result; onActivityResult then verifies the returned token on a worker
 * thread, stores the account through AccountManager and starts AvatarCollectionService. Deleting
 * an account picks one from a dialog, moves the default to index 0 if needed and stops the avatar
 * service once no accounts remain. List editing fetches the default account's user lists on a
 * worker thread, then opens a multi-choice dialog on the UI thread whose OK button saves the
 * ticked lists back to the account.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.renrerel.api11.Account;
import com.renrerel.api11.AccountManager;
import com.renrerel.api11.AccountUserList;
import com.renrerel.api11.R;
import com.renrerel.api11.Setting;
import com.renrerel.api11.TwitterNotification;
import com.renrerel.api11.service.AvatarCollectionService;
import com.renrerel.api11.util.Consumer;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.conf.ConfigurationBuilder;

public class SettingActivity extends PreferenceActivity{
	/**
	 * Reads and writes stored accounts; shared by the delete, list-edit and OAuth-result paths.
	 */
	private AccountManager mAccountManager;
	/**
	 * Counts taps on the version entry; see easterEgg for the threshold.
	 */
	private int mEgg;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		addPreferencesFromResource(R.xml.pref);
		mAccountManager = new AccountManager(this);
		
		// The counter restarts at zero each time the activity is created, so taps do not carry
		// over between visits.
		mEgg = 0;
		//OAuthを通してアカウントを追加するActivityの呼び出し
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference("add_account");
		// Each listener returns true to mark the click as handled, so the preference framework
		// does nothing further with it.
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				addAccount();
				return true;
			}
		});
		
		//アカウント削除機能の呼び出し
		prefScreen = (PreferenceScreen)findPreference("delete_account");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				deleteAccount();
				return true;
			}
		});
		
		//リスト登録機能の呼び出し
		prefScreen = (PreferenceScreen)findPreference("edit_lists");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				editList();
				return true;
			}
		});
		
		//イースターエッグ
		prefScreen = (PreferenceScreen)findPreference("version");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				easterEgg();
				return true;
			}
		});
		
		//EFBMode設定
		prefScreen = (PreferenceScreen)findPreference("efbMode");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				callEfbSetting();
				return true;
			}
		});
		
		//自尊心設定
		prefScreen = (PreferenceScreen)findPreference("egoWord");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				callEgoSetting();
				return true;
			}
		});
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * バージョン項目を11回を超えてタップするとページを開いて終了する
     */
    private void easterEgg(){
    	// The post-increment compares the old value, so the first tap tests 0 and the twelfth tap
    	// is the first to test 11 > 10 and open the page; finish() then closes the settings
    	// screen.
    	if(mEgg++ > 10){
    		Uri uri = Uri.parse("http://easteregg.example/");
    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
    		i.addCategory(Intent.CATEGORY_DEFAULT);
    		startActivity(i);
    		this.finish();
    	}
    }
    
    private void callEfbSetting(){
    	Intent i = new Intent(getApplicationContext(), KeywordSettingActivity.class);
    	// The "name" extra tells the shared KeywordSettingActivity which keyword set to edit, here
    	// "efb" versus "ego" in callEgoSetting.
    	i.putExtra("name", "efb");
    	startActivity(i);
    }
    
    private void callEgoSetting(){
    	Intent i = new Intent(getApplicationContext(), KeywordSettingActivity.class);
    	i.putExtra("name", "ego");
    	startActivity(i);
    }
	
	/**
	 * アカウントを追加するための処理
	 */
	private void addAccount(){
		Intent i = new Intent(getApplicationContext(), OAuthActivity.class);
		// The callback URL and both consumer credentials are passed as extras so OAuthActivity can
		// run the authorisation flow.
		i.putExtra("callback", Setting.CALLBACKURL);
    	i.putExtra("consumer_key", Consumer.consumerKey());
    	i.putExtra("consumer_secret", Consumer.consumerSecret());
    	// REQUEST_OAUTH is the only request onActivityResult acts on to store a new account.
    	startActivityForResult(i, Setting.REQUEST_OAUTH);
	}
	
private void deleteAccount(){
		
		// Builds one "@screenName" label per stored account, in AccountManager index order, so a
		// dialog position maps straight back to getAccount(which).
		int n = mAccountManager.getAccountsCount();
		Account defaultAccount = mAccountManager.getDefaultAccount();
		// Stays -1 when no stored account has the default account's id, so no dialog position can
		// then match defaultNum.
		int def = -1;
		
		final CharSequence[] cs = new CharSequence[n];
		
		for(int i=0; i<n; i++){
			cs[i] = "@" + mAccountManager.getAccount(i).getScreenName();
			if (defaultAccount.getId() == mAccountManager.getAccount(i).getId()) def = i;
		}

		

		// Copied into a final local so the anonymous listener below can read it.
		final int defaultNum = def;
		//dialogのlistener
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// The dialog closes on the first tap and that account is deleted at once, with no
				// separate confirm step.
				dialog.cancel();
				mAccountManager.delete(mAccountManager.getAccount(which));
				// If the deleted account was the default and others remain, index 0 becomes the
				// new default; with two accounts and the default at 1 deleted, the remaining one
				// becomes default.
				if (which == defaultNum && mAccountManager.getAccountsCount() > 0) {
					mAccountManager.setDefaultAccount(0);
				}
				// Checked after the delete, so removing the last account stops avatar collection.
				if (mAccountManager.getAccountsCount() == 0) {
					startAvatarService(AvatarCollectionService.STOP_ACTION);
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.dialog_change_account));
		// Passing -1 leaves no item preselected.
		builder.setSingleChoiceItems(cs, -1, listener);

		//cancelのlistener
		DialogInterface.OnClickListener cancel_listener=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};

		builder.setNegativeButton(getText(R.string.cancel), cancel_listener);
		builder.show();
	}
	
	/**
	 * userListの登録のためにListViewを表示する
	 */
	private void editList(){
		// User lists are fetched and saved for the default account only.
		final Account account = mAccountManager.getDefaultAccount();
		if (account == null) {
			// No account is stored yet, so there are no lists to choose.
			return;
		}
		
		//Twitter4j設定
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
    	// Builds a Twitter client from the account's stored access token and the app's consumer
    	// key and secret.
    	confbuilder
    	.setOAuthAccessToken(account.getToken())
    	.setOAuthAccessTokenSecret(account.getTokenSecret())
    	.setOAuthConsumerKey(Consumer.consumerKey())
    	.setOAuthConsumerSecret(Consumer.consumerSecret());
    	final Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
        
		// The lists are fetched off the main thread; the dialog opens back on it.
		new Thread(new Runnable() {
			public void run() {
				final List<UserList> userList;
				try {
					// Runs on the worker thread; on failure the error is shown and no dialog
					// opens.
					userList = twitter.getUserLists(account.getId());
				} catch (TwitterException e) {
					TwitterNotification.getInstance(SettingActivity.this).error(e.getMessage());
					e.printStackTrace();
					return;
				}
				// The dialog must be built on the UI thread, so the result is handed over with
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						final int size = userList.size();
						final String[] items = new String[size];
						final int[] IDs = new int[size];
						// Lists already saved on the account start ticked.
						final boolean[] checkedItems = new boolean[size];

						// An item starts ticked when any list saved on the account has the same
						// id, so a list saved earlier and no longer returned is not shown.
						for(int i=0; i<userList.size(); i++){
							items[i] = userList.get(i).getName();
							IDs[i] = userList.get(i).getId();
							checkedItems[i] = false;
							for (AccountUserList saved : account.getUserLists()) {
								checkedItems[i] |= saved.getId() == IDs[i];
							}
						}

						// ダイアログの生成と表示
						AlertDialog.Builder builder=new AlertDialog.Builder(SettingActivity.this);
						builder.setTitle(getText(R.string.dialog_title));
						builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Keeps checkedItems in step with the dialog so the OK handler
								// reads the current ticks.
								checkedItems[which] = isChecked;
							}
						});


						//OKのリスナ作成
						DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								// Builds a fresh list from the ticked items only; setUserLists
								// then replaces the account's saved lists as a whole, and update
								// persists the change.
								List<AccountUserList> list = new ArrayList<AccountUserList>();
								for(int i = 0; i < size; i++) {
									if(checkedItems[i]) {
										AccountUserList userlist = new AccountUserList();
										userlist.setName(items[i]);
										userlist.setId(IDs[i]);
										list.add(userlist);
									}
								}
								account.setUserLists(list);

								mAccountManager.update(account);
							}
						};
						builder.setPositiveButton(getText(R.string.ok), listener);

						//cancelのリスナー作成
						DialogInterface.OnClickListener cancel_listener=new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						};
						builder.setNegativeButton(getText(R.string.cancel), cancel_listener);
						builder.show();
					}
				});
			}
		}).start();
	}
	
    /**
     * Sends the given action to AvatarCollectionService; the delete path sends STOP_ACTION and the
     * OAuth result path sends START_ACTION.
     */
    private void startAvatarService(String action){
    	Intent i = new Intent(this, AvatarCollectionService.class);
    	i.setAction(action);
    	startService(i);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Only a successful OAuth result is handled; a cancelled or failed authorisation leaves
    	// stored accounts unchanged.
    	if(resultCode == Activity.RESULT_OK && requestCode == Setting.REQUEST_OAUTH){
    		//new user
    		final String token = data.getStringExtra("token");
    		final String tokenSecret = data.getStringExtra("token_secret");
    		
    		//Twitter4j設定
	        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
	    	confbuilder
	    	.setOAuthAccessToken(token)
	    	.setOAuthAccessTokenSecret(tokenSecret)
	    	.setOAuthConsumerKey(Consumer.consumerKey())
	    	.setOAuthConsumerSecret(Consumer.consumerSecret());
	    	final Twitter twitter = new TwitterFactory(confbuilder.build()).getInstance();
    		
			// The account is verified and stored off the main thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						// getId checks the new credentials against the API and showUser fetches
						// the profile that parseAccount turns into a stored Account.
						long id = twitter.getId();
						User user = twitter.showUser(id);
				
				
						//データベースに格納
						Account account = mAccountManager.parseAccount(user, token, tokenSecret);
						mAccountManager.addAccount(account);
						// Runs only after the account is stored; any failure above skips it and
						// shows the error instead.
						startAvatarService(AvatarCollectionService.START_ACTION);
				
					} catch (IllegalStateException | TwitterException e1) {
						e1.printStackTrace();
						TwitterNotification.getInstance(SettingActivity.this).error(e1.getMessage());
					}
				}
			}).start();
    	}
    }

}
