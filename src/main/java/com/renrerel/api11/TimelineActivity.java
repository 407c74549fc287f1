package com.renrerel.api11;

import android.app.Activity;

import twitter4j.Status;

/**
 * Base for screens showing a timeline; subclasses refresh it and track the last status.
 */
public abstract class TimelineActivity extends Activity {
    abstract public void updateTimeline();
    abstract public void setLastStatus(Status st);
    abstract public Status getLastStatus();
}
