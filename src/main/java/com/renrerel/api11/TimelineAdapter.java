/*
 * Adapts a StatusList to a ListView by rendering each row through StatusView, and uses lastTweetId
 * both to flag rows and to decide on paging.
 */
package com.renrerel.api11;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class TimelineAdapter extends BaseAdapter {
    protected StatusView statusView;
    protected StatusList statusList;
    protected long lastTweetId;

    public TimelineAdapter(StatusList st, StatusView sv, long id) {
        this.statusList = st;
        this.statusView = sv;
        this.lastTweetId = id;
    }

    public int getCount() {
        return statusList.size();
    }

    public Object getItem(int index) {
        return statusList.get(index);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A status whose id is at or below lastTweetId is passed as true.
        boolean isNew = lastTweetId >= statusList.get(position).getId();
        // The parity counts from the end of the list. With 5 items, position 4 gets 1, 3 gets 0
        // and 0 gets 1, so a row keeps its value when items are added at the top.
        return statusView.get(convertView, statusList.get(position),
                (statusList.size() - position) % 2, isNew);
    }

    public boolean autopaging() {
        // True only for a non-empty list, a set lastTweetId (not -1), and a last item whose id is
        // above lastTweetId.
        return (statusList.size() != 0 && lastTweetId != -1 && lastTweetId < statusList.get(statusList.size() - 1).getId());
    }

    public void setLastTweetId(long id) {
        this.lastTweetId = id;
    }
}
