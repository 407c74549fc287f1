package com.renrerel.api11;

/**
 * Adapter of the status and conversation screens. It draws rows exactly as TimelineAdapter does;
 * the screens pass -1 as the last tweet id, so no row counts as new and autopaging stays off.
 */
public class ConversationAdapter extends TimelineAdapter {

    public ConversationAdapter(StatusList st, StatusView sv, long id) {
        super(st, sv, id);
    }
}
