package com.renrerel.api11;

import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.User;

/**
 * A screen that receives the user stream's events from UserStreamListenerImpl. The calls come on
 * the stream's thread.
 */
public interface MyUserStreamInterface {
	void onStatus(Status status);

	void onDeletionNotice(StatusDeletionNotice deletionNotice);

	void onFavorite(User favUser, User me, Status status);

	void onUnfavorite(User favUser, User me, Status status);

	void onFollow(User follow, User me);

	void onRetweet(User RTUser, User me, Status status);

	void onReply(User SendUser, Status status);

	void onSteal(User SendUser, Status status);

	void onBlock(User source, User blockedUser);

	void onUnblock(User source, User unblockedUser);
}
