/*
 * Builds a popup dialog for one tweet: a rendered copy of the tweet heads a list of actions, and
 * tapping a row closes the dialog and runs that action through Command. The constructor only
 * prepares the ListView. setData fills it and calls setContentView, so it must run before the
 * dialog is shown. Rows come in a fixed order: commands picked in the stored menu preference,
 * commands unlocked by Level, a conversation row for replies, the author, then mentions, hashtags,
 * URLs and media. commandNumber ties each row index to a command code, and the saved start offsets
 * turn a row index back into an index into its entity array.
 */
package com.renrerel.api11;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrerel.api11.activity.TweetActivity;

import java.util.ArrayList;
import java.util.List;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class OptionMenu extends Dialog {
    private View view;
    private Context context;
    private ListView optionList;
    private Command command;
    private StatusView statusView;
    private Level level;
    private TwitterNotification twitterNotification;
    /**
     * Bound to the looper of the thread that constructs the dialog; the mention lookup thread
     * posts its result back through it.
     */
    private Handler handler = new Handler();
    /**
     * Android layout constants: -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
     */
    private static final int FP = -1;
    private static final int WC = -2;

    OptionMenu(Context c, Level lv, StatusView sv, Command cm) {
        super(c, R.style.my_dialog);
        this.context = c;
        this.twitterNotification = TwitterNotification.getInstance(this.context);
        optionList = new ListView(context);
        level = lv;
        statusView = sv;
        command = cm;
        optionList.setDividerHeight(0);
        optionList.setDivider(context.getResources().getDrawable(R.drawable.divider));
        // With the scrolling cache off and a transparent cache hint, the dialog background shows
        // through the rows while the list scrolls.
        optionList.setScrollingCacheEnabled(false);
        optionList.setCacheColorHint(Color.TRANSPARENT);
        optionList.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
    }

    /**
     * setData method
     * <p/>
     * This method show contextmenu
     *
     * @param status tweet data
     */
    public void setData(final Status status) {
        // Get text of menu
        final Status conv = status.isRetweet() ? status.getRetweetedStatus() : status;
        // For a retweet, conv is the original tweet, so the original author's protected flag
        // decides whether the retweet row is offered. Hashtags, URLs and media below also come
        // from conv, while mentions and the author row come from the outer status.
        boolean isLocked = conv.getUser().isProtected();
        // Renders the tweet for use as the list header. The header built by an earlier call is
        // passed back in, and it is null on the first call.
        view = statusView.get(view, status, 0, false);

        // Each key is optionString.size() taken just before the matching add, so keys always equal
        // adapter row indices, not counting the header.
        final SparseArray<Integer> commandNumber = new SparseArray<Integer>();
        final List<String> optionString = new ArrayList<String>();
        // Rows follow the stored order of codes. Codes outside 0 to 10 are skipped, a repeated
        // code yields a repeated row, and a null result leaves only the rows added below.
        String[] selected = ListPreferenceMultiSelect.parseStoredValue(Setting.getContextMenuList());
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].equals("0")) {
                    commandNumber.put(optionString.size(), Command.COPY);
                    optionString.add(context.getString(R.string.copy));
                } else if (selected[i].equals("1")) {
                    commandNumber.put(optionString.size(), Command.FAVORITE_COPY);
                    optionString.add(context.getString(R.string.favorite_and_copy));
                } else if (selected[i].equals("2")) {
                    commandNumber.put(optionString.size(), Command.REPLY);
                    optionString.add(context.getString(R.string.reply));
                } else if (selected[i].equals("3") && !isLocked) {
                    commandNumber.put(optionString.size(), Command.RETWEET);
                    optionString.add(context.getString(R.string.retweet));
                } else if (selected[i].equals("4")) {
                    commandNumber.put(optionString.size(), Command.RETWEET_QUOTE);
                    optionString.add(context.getString(R.string.nested_retweet));
                } else if (selected[i].equals("5")) {
                    commandNumber.put(optionString.size(), Command.FAVORITE);
                    optionString.add(context.getString(R.string.favorite));
                } else if (selected[i].equals("6")) {
                    commandNumber.put(optionString.size(), Command.FAVSTAR);
                    optionString.add(context.getString(R.string.open_favstar));
                } else if (selected[i].equals("7")) {
                    commandNumber.put(optionString.size(), Command.TOFU);
                    optionString.add(context.getString(R.string.TofuBuster));
                } else if (selected[i].equals("8")) {
                    commandNumber.put(optionString.size(), Command.CHECK_FAV);
                    optionString.add(context.getString(R.string.check_favstar));
                } else if (selected[i].equals("9")) {
                    commandNumber.put(optionString.size(), Command.STEAL_TL);
                    optionString.add(context.getString(R.string.search_same_tweet));
                } else if (selected[i].equals("10")) {
                    commandNumber.put(optionString.size(), Command.SHARE);
                    optionString.add(context.getString(R.string.share));
                }
            }
        }
        // Add text based on level
        if (level.directReply()) {
            commandNumber.put(optionString.size(), Command.DIRECT_REPLY);
            optionString.add(context.getString(R.string.directReply));
        }
        if (level.MilkyWay()) {
            commandNumber.put(optionString.size(), Command.NIGHT);
            optionString.add(context.getString(R.string.milky_way));
        }
        if (level.Multiple()) {
            commandNumber.put(optionString.size(), Command.MULTIPLE);
            optionString.add(context.getString(R.string.multiple));
        }
        if (level.introduce()) {
            commandNumber.put(optionString.size(), Command.INTRODUCE);
            optionString.add(context.getString(R.string.introduce));
        }
        // Show conversation
        if (status.isRetweet()) {
            // twitter4j reports -1 when a tweet is not a reply, so only replies get a conversation
            // row. For a retweet, the original's reply state decides, and RT_CONV opens the
            // original's conversation.
            if (status.getRetweetedStatus().getInReplyToUserId() != -1) {
                commandNumber.put(optionString.size(), Command.RT_CONV);
                optionString.add(context.getText(R.string.show_conversation).toString());
            }
        } else if (status.getInReplyToUserId() != -1) {
            commandNumber.put(optionString.size(), Command.CONV);
            optionString.add(context.getText(R.string.show_conversation).toString());
        }
        // Add text based on entity
        commandNumber.put(optionString.size(), Command.USER);
        optionString.add("@" + status.getUser().getScreenName());
        // Each start offset is the row index of a group's first item. For example, with stored
        // codes 2 and 0, no level rows, a non-reply, one mention and one URL: row 0 is REPLY, 1 is
        // COPY, 2 is USER, 3 is the mention (mentionStart 3), 4 is the URL (hashStart and urlStart
        // 4), and mediaStart is 5.
        final int mentionStart = optionString.size();
        final UserMentionEntity[] mentions = status.getUserMentionEntities();
        if (mentions != null) {
            for (int i = 0; i < mentions.length; i++) {
                commandNumber.put(optionString.size(), Command.USERS);
                optionString.add("@" + mentions[i].getScreenName());
            }
        }
        final int hashStart = optionString.size();
        final HashtagEntity[] hashTag = conv.getHashtagEntities();
        if (hashTag != null) {
            for (int i = 0; i < hashTag.length; i++) {
                commandNumber.put(optionString.size(), Command.HASH);
                optionString.add("#" + hashTag[i].getText());
            }
        }
        final int urlStart = optionString.size();
        final URLEntity[] url = conv.getURLEntities();
        if (url != null) {
            for (int i = 0; i < url.length; i++) {
                // Without an expanded form, the short URL is shown and tagged URL; otherwise the
                // expanded one is tagged EX_URL.
                if (url[i].getExpandedURL() == null) {
                    commandNumber.put(optionString.size(), Command.URL);
                    optionString.add(url[i].getURL().toString());
                } else {
                    commandNumber.put(optionString.size(), Command.EX_URL);
                    optionString.add(url[i].getExpandedURL().toString());
                }
            }
        }
        final int mediaStart = optionString.size();
        final MediaEntity[] media = conv.getMediaEntities();
        if (media != null) {
            for (int i = 0; i < media.length; i++) {
                if (media[i].getExpandedURL() == null) {
                    // Both branches use MEDIA_URL, and a click opens getMediaURL rather than the text
                    // shown.
                    commandNumber.put(optionString.size(), Command.MEDIA_URL);
                    optionString.add(media[i].getURL().toString());
                } else {
                    commandNumber.put(optionString.size(), Command.MEDIA_URL);
                    optionString.add(media[i].getExpandedURL().toString());
                }
            }
        }
        ContextMenuAdapter optionAdapter = new ContextMenuAdapter(context, optionString, commandNumber);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The dialog closes before any action runs, including the background user lookup.
                dismiss();
                // List position 0 is the header holding the tweet itself, so tapping it only
                // closes the dialog.
                if (position == 0) {
                    // If clicked first item.
                } else {
                    position--; // Because of header item of listview.
                    // Entity codes are handled here using the saved offsets, and every other code
                    // goes to Command.execute with the outer status. In the example above, list
                    // position 5 becomes row 4, which opens url[4 - urlStart], that is url[0].
                    switch (commandNumber.get(position)) {
                        case Command.USERS: // mentioned user
                            // Indexes the outer status's mention array, the same array that built
                            // these rows.
                            final long mentionId = mentions[position - mentionStart].getId();
                            // The fetch runs off the main thread, and the screen opens back on it.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // showUser is a network call, so it stays on the worker
                                        // thread. A failure only shows a generic error
                                        // notification, and no user screen opens.
                                        final User user = command.twitter.showUser(mentionId);
                                        handler.post(new Runnable() {
                                            public void run() {
                                                command.showUser(user);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.getMessage();
                                        twitterNotification.show(context.getString(R.string.error));
                                    }
                                }
                            }).start();
                            break;
                        case Command.URL: // url without expanded form
                            command.openURL(url[position - urlStart].getURL().toString());
                            break;
                        case Command.EX_URL: // expanded url
                            command.openURL(url[position - urlStart].getExpandedURL().toString());
                            break;
                        case Command.MEDIA_URL: // media
                            command.openURL(media[position - mediaStart].getMediaURL().toString());
                            break;
                        case Command.CONV: // conversation
                            command.showConversation(status);
                            break;
                        case Command.RT_CONV: // conversation of retweeted status
                            command.showConversation(status.getRetweetedStatus());
                            break;
                        case Command.HASH: // hashtag
                            // Starts composing a tweet prefilled with a space, '#' and the tag
                            // text, passing TweetActivity.FIRST.
                            command.tweet(" #" + hashTag[position - hashStart].getText(), TweetActivity.FIRST);
                            break;
                        case Command.USER: // author of the status
                            try {
                                // Uses the User object already inside the status, so unlike
                                // mention rows no network lookup runs here.
                                command.showUser(status.getUser());
                            } catch (Exception e) {
                                e.getMessage();
                                twitterNotification.show(context.getString(R.string.error));
                            }
                            break;
                        default:
                            command.execute(commandNumber.get(position), status);
                            break;
                    }
                }
            }
        });
        // The header is added before setAdapter because ListView before Android 4.4 throws if
        // addHeaderView follows setAdapter. The header also shifts adapter rows by one, which is
        // why the click handler decrements the position.
        optionList.addHeaderView(view);
        optionList.setAdapter(optionAdapter);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The wrapper wraps its content in width and fills the height the dialog gives it, and it
        // draws the inset window background around the list.
        layout.setLayoutParams(new LinearLayout.LayoutParams(WC, FP));
        layout.setBackgroundResource(R.drawable.dialog_inset_window_bg);
        layout.addView(optionList);
        // This is the only place content is set, so a dialog shown without setData has no list.
        setContentView(layout);
    }
}
