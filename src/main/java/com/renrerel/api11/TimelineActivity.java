package com.renrerel.api11;

import android.app.Activity;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Base for screens showing a timeline; subclasses refresh it and track the last status.
 */
public abstract class TimelineActivity extends Activity {
    abstract public void updateTimeline();
    abstract public void setLastStatus(Status st);
    abstract public Status getLastStatus();

    /**
     * Hands the account's own newest tweet (not a retweet) to setLastStatus; broadcast mode
     * appends its tag. Runs off the main thread.
     */
    protected void loadLastStatus(Twitter twitter) throws TwitterException {
        for (Status mine : twitter.getUserTimeline()) {
            if (!mine.isRetweet()) {
                setLastStatus(mine);
                return;
            }
        }
    }
}
