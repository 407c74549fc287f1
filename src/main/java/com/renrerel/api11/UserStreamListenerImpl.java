/*
 * Keeps one user stream for the default account and forwards its events to whichever
 * MyUserStreamInterface is registered. setActivity registers the screen and, when no stream is
 * open, builds the OAuth configuration from the stored account and the Consumer keys and starts
 * the stream. finishActivity drops the screen and shuts the stream down, so the next setActivity
 * opens a fresh one. Callbacks arrive on twitter4j's thread; each reads the screen into a local
 * once and drops the event when none is registered. onStatus also raises retweet and reply events
 * for the account.
 */
package com.renrerel.api11;

import android.util.Log;

import com.renrerel.api11.util.Consumer;
import com.renrerel.api11.util.Util;

import twitter4j.DirectMessage;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds the default account's user stream and hands its events to the one registered screen.
 */
public class UserStreamListenerImpl implements UserStreamListener {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns the
	 * same object.
	 */
	private static UserStreamListenerImpl instance = new UserStreamListenerImpl();

	/**
	 * Null while no screen is registered; the callbacks copy it to a local before using it.
	 */
	private MyUserStreamInterface activity;
	private TwitterStream twitterStream;
	/**
	 * The account the current stream was opened with; onStatus compares statuses against its id
	 * and screen name. It is set only when a stream is opened.
	 */
	private Account mAccount;

	private UserStreamListenerImpl() {
	}

	public static UserStreamListenerImpl getInstance() {
		return instance;
	}

	/**
	 * Registers the screen; opens the default account's user stream when none is open and an
	 * account is stored.
	 */
	public void setActivity(MyUserStreamInterface a) {
		activity = a;
		// Only the first registration, or the first one after finishActivity, opens a stream;
		// later calls just swap the screen and keep the connection.
		if (twitterStream == null) {
			mAccount = new AccountManager(ShootingStarApplication.getInstance())
					.getDefaultAccount();
			// With no stored account the screen stays registered but no stream is opened, so the
			// next setActivity tries again.
			if (mAccount == null) {
				return;
			}
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthAccessToken(mAccount.getToken())
					.setOAuthAccessTokenSecret(mAccount.getTokenSecret())
					.setOAuthConsumerKey(Consumer.consumerKey())
					.setOAuthConsumerSecret(Consumer.consumerSecret());
			twitterStream = new TwitterStreamFactory(confbuilder.build())
					.getInstance();
			// The listener is added before user() starts the connection, so events from the first
			// moment reach this object.
			twitterStream.addListener(this);
			// Connects on twitter4j's own thread.
			twitterStream.user();
		}
	}

	/**
	 * Lets the screen go and closes the stream.
	 */
	public void finishActivity() {
		activity = null;
		if (twitterStream != null) {
			// Clearing the field as well lets the next setActivity build a new stream, read from
			// whatever account is then the default.
			twitterStream.shutdown();
			twitterStream = null;
		}
	}

	@Override
	public void onStatus(Status status) {
		// Read once: finishActivity may clear the field from the main thread meanwhile.
		MyUserStreamInterface a = activity;
		if (a == null) {
			return;
		}
		// Every status goes to the screen; the retweet and reply callbacks below come in addition
		// to it for the same status.
		a.onStatus(status);
		if (status.isRetweet()) {
			// A retweet of the account's own tweet.
			Status original = status.getRetweetedStatus();
			// Compared with the account the stream was opened for, which is never null while a
			// stream exists.
			if (original.getUser().getId() == mAccount.getId()) {
				a.onRetweet(status.getUser(), original.getUser(), status);
			}
		} else if (Util.isReply(status.getText(), mAccount.getScreenName())) {
			a.onReply(status.getUser(), status);
		}
	}

	@Override
	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onDeletionNotice(statusDeletionNotice);
		}
	}

	@Override
	public void onFavorite(User source, User target, Status favoritedStatus) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onFavorite(source, target, favoritedStatus);
		}
	}

	@Override
	public void onUnfavorite(User source, User target, Status unfavoritedStatus) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onUnfavorite(source, target, unfavoritedStatus);
		}
	}

	@Override
	public void onFollow(User source, User followedUser) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onFollow(source, followedUser);
		}
	}

	@Override
	public void onBlock(User source, User blockedUser) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onBlock(source, blockedUser);
		}
	}

	@Override
	public void onUnblock(User source, User unblockedUser) {
		MyUserStreamInterface a = activity;
		if (a != null) {
			a.onUnblock(source, unblockedUser);
		}
	}

	@Override
	public void onException(Exception ex) {
		// String.valueOf logs a null message as the text "null". Errors are only logged here; the
		// stream is not closed and nothing is shown.
		Log.d("error", String.valueOf(ex.getMessage()));
	}

	/**
	 * The events from here on are ignored.
	 */
	@Override
	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
	}

	@Override
	public void onScrubGeo(long userId, long upToStatusId) {
	}

	@Override
	public void onStallWarning(StallWarning warning) {
	}

	@Override
	public void onDeletionNotice(long directMessageId, long userId) {
	}

	@Override
	public void onFriendList(long[] friendIds) {
	}

	@Override
	public void onDirectMessage(DirectMessage directMessage) {
	}

	@Override
	public void onUserListMemberAddition(User addedMember, User listOwner,
			UserList list) {
	}

	@Override
	public void onUserListMemberDeletion(User deletedMember, User listOwner,
			UserList list) {
	}

	@Override
	public void onUserListSubscription(User subscriber, User listOwner,
			UserList list) {
	}

	@Override
	public void onUserListUnsubscription(User subscriber, User listOwner,
			UserList list) {
	}

	@Override
	public void onUserListCreation(User listOwner, UserList list) {
	}

	@Override
	public void onUserListUpdate(User listOwner, UserList list) {
	}

	@Override
	public void onUserListDeletion(User listOwner, UserList list) {
	}

	@Override
	public void onUserProfileUpdate(User updatedUser) {
	}
}
