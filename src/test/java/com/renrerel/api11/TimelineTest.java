/*
 * Tests the status and conversation screens and their helpers under Robolectric. Covered are
 * command zones on a timeline row, the option menu rows, the options menu of both screens, each
 * setting read back and shown in a row, the refresh footer, TimelineAdapter and StatusList, and
 * the MorseCode and Util string rules. `bob` stores the account me and keeps a client for bob.
 * `open` starts StatusActivity for one tweet and waits until its row and icon are shown. `tap`
 * sends a touch at a given x, then a click or a long click on the first row. `next` turns the next
 * started intent into a short string.
 */
package com.renrerel.api11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrerel.api11.activity.*;
import com.renrerel.api11.util.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.User;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends AppTestBase {
    /**
     * This is set by bob() and used to read statuses as bob and to post with media.
     */
    private Twitter bob;

    private Twitter bob() throws Exception {
        // me is the stored account, so the screens act as me, while bob only has a client.
        addAccount("me");
        return bob = twitter(tw.addUser("bob", false));
    }

    private static ListView list(Activity a) {
        // The timeline list is the view pager's first child.
        return (ListView) ((ViewGroup) a.findViewById(R.id.viewpager)).getChildAt(0);
    }

    private static TimelineViewHolder row(ListView l, int i) {
        // Each row keeps its TimelineViewHolder as its view tag.
        return (TimelineViewHolder) l.getChildAt(i).getTag();
    }

    private StatusActivity open(long id) throws Exception {
        final StatusActivity a = Robolectric.buildActivity(StatusActivity.class,
                new Intent(app, StatusActivity.class).putExtra("id", id)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait requires exactly one row with its icon loaded, so later taps hit a
                // complete row.
                return list(a).getChildCount() == 1 && row(list(a), 0).image.getDrawable() != null;
            }
        });
        return a;
    }

    private static void tap(Activity a, float x, boolean longTap) {
        ListView l = list(a);
        // The down event at y 5 records the touch x; the click or long click that follows runs the
        // command of the zone that x falls in, always on row 0.
        shadowOf(l).getOnTouchListener().onTouch(l, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        if (longTap) l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
        else l.performItemClick(l.getChildAt(0), 0, 0);
    }

    /** The next started activity: URL, or class, user, text, reply name. */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // A URL intent is described by its data alone.
        if (i.getData() != null) return i.getDataString();
        User u = (User) i.getSerializableExtra("user");
        // For example, a reply gives "TweetActivity:hi@bob": the short class name, then " user"
        // for a User extra, ":text" for a text extra and "@name" for a screenName extra.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + (u != null ? " " + u.getScreenName() : "")
                + (i.hasExtra("text") ? ":" + i.getStringExtra("text") : "")
                + (i.hasExtra("screenName") ? "@" + i.getStringExtra("screenName") : "");
    }

    private static void toast(String text) {
        // Pending main-thread work runs first, so that the toast has been shown before it is read.
        idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusActivityShowsTheTweetAndIconOrAnError() throws Exception {
        bob();
        long id = tw.post("bob", "hello", -1);
        ListView l = list(open(id));
        assertEquals("hello", row(l, 0).content.getText().toString());
        assertEquals("bob / bob", row(l, 0).name.getText().toString());
        // An id with no status shows the error toast.
        Robolectric.buildActivity(StatusActivity.class, new Intent().putExtra("id", 99999L)).setup();
        waitForToast(app.getString(R.string.error));
    }

    @Test
    public void conversationWalksTheReplyChainNewestFirst() throws Exception {
        bob();
        // two replies to one and three replies to two, so the chain from three is three, two, one.
        long one = tw.post("bob", "one", -1), two = tw.post("me", "@bob two #t", one);
        Status three = bob.showStatus(tw.post("bob", "@me three", two));
        // The retweet is not part of the reply chain, and the list still holds exactly three rows.
        tw.retweet("me", one);
        Activity c = Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra("status", three)).setup().get();
        final ListView l = list(c);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.getChildCount() == 3;
            }
        });
        for (int i = 0; i < 3; i++)
            assertEquals(new String[] {"@me three", "@bob two #t", "one"}[i], row(l, i).content.getText().toString());
        // broadcast mode appends the tag of the default account's own newest tweet
        prefs().edit().putBoolean("broadcastMode", true).putString("left", "" + Command.INTRODUCE).commit();
        // tap always acts on row 0, bob's "three"; x 1 lies in the left zone, now INTRODUCE, so
        // the text names (@bob) and broadcast mode adds #t from me's newest tweet, "two".
        tap(c, 1, false);
        assertEquals("TweetActivity:（@bob） #t", next(c));
    }

    @Test
    public void tapsRunTheCommandsOfTheirFifths() throws Exception {
        bob();
        final long id = tw.post("bob", "hi", -1);
        StatusActivity a = open(id);
        // w is a tenth of the screen width, so w, 5w and 9w are the middles of the first, third
        // and fifth fifths.
        float w = a.getResources().getDisplayMetrics().widthPixels / 10f;
        tap(a, w, false);
        // A left tap favorites the tweet in the background, so the test polls until it is marked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tw.isFavorited("me", id);
            }
        });
        tap(a, 5 * w, false);
        // A center tap opens the OptionMenu dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionMenu);
        tap(a, 9 * w, false);
        // A right tap starts a tweet with text hi and screenName bob.
        assertEquals("TweetActivity:hi@bob", next(a));
        tap(a, w, true);
        // A long left tap asks for confirmation before a retweet.
        assertEquals(app.getString(R.string.retweet_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(a, 5 * w, true);
        // A long center tap starts a tweet with text hi and no screen name.
        assertEquals("TweetActivity:hi", next(a));
        // After right_long is set to command 13, a long right tap opens bob's profile.
        prefs().edit().putString("right_long", "13").commit();
        tap(a, 9 * w, true);
        assertEquals("UserActivity bob", next(a));
    }

    @Test
    public void optionsMenusOfBothScreens() throws Exception {
        addAccount("me");
        for (int i = 0; i < 2; i++) {
            Class<? extends Activity> c = i == 0 ? StatusActivity.class : ConversationActivity.class;
            // Both screens are built without extras, since the options menu does not need a
            // status.
            Activity a = Robolectric.buildActivity(c).setup().get();
            shadowOf(a).clickMenuItem(R.id.menu_write);
            assertEquals("TweetActivity:", next(a));
            shadowOf(a).clickMenuItem(R.id.menu_setting);
            assertEquals("SettingActivity", next(a));
            shadowOf(a).clickMenuItem(R.id.menu_favstar);
            // The URL is built from the default account's screen name, me.
            assertEquals("http://ja.favstar.fm/users/me/recent", next(a));
            shadowOf(a).clickMenuItem(R.id.menu_connect);
            toast(app.getString(R.string.cannot));
            shadowOf(a).clickMenuItem(R.id.menu_hoge);
            // The text differs by screen: StatusActivity uses the level_tweet string at level 1,
            // while ConversationActivity uses a fixed face.
            assertEquals("TweetActivity:" + (i == 0 ? app.getString(R.string.level_tweet, 1) : "(´へωへ`*)"), next(a));
            toast(app.getString(R.string.epsilon_man));
            shadowOf(a).clickMenuItem(R.id.menu_save);
            // Saving reports level 1 with 0 of 100 experience, and stores level 1 in the lvSystem
            // preferences.
            toast("Lv 1 EXP 0 / 100");
            assertEquals(1, app.getSharedPreferences("lvSystem", Context.MODE_PRIVATE).getInt("level", 0));
        }
    }

    @Test
    public void optionMenuRowsDoTheirActions() throws Exception {
        bob();
        long first = tw.post("me", "first", -1);
        // bob's tweet replies to me's first tweet and carries a tag, a link and one media file, so
        // every option row has something to act on.
        long id = bob.updateStatus(new StatusUpdate("@me #tag http://example.com/a").inReplyToStatusId(first)
                .media("a.png", new ByteArrayInputStream(new byte[] {1}))).getId();
        PreferenceActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView pl = s.getListView();
        for (int i = 0; i < pl.getAdapter().getCount(); i++)
            if (pl.getAdapter().getItem(i) == s.findPreference("menu")) pl.performItemClick(null, i, i);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Rows 9 and then 6 are ticked, and the stored value reads "6,9".
        d.getListView().performItemClick(null, 9, 9);
        d.getListView().performItemClick(null, 6, 6);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("6,9", Setting.getContextMenuList());

        StatusActivity a = open(id);
        // A tap at half the screen width lies in the center zone, which opens the option menu.
        tap(a, a.getResources().getDisplayMetrics().widthPixels / 2, false);
        Dialog m = ShadowDialog.getLatestDialog();
        ListView l = (ListView) ((ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // These are the expected results of rows 1 to 8; row 0 is not clicked, so the adapter has
        // one more row than this list. The media URL uses id + 1 in its file name.
        List<String> want = Arrays.asList("http://ja.favstar.fm/users/bob/recent", "SearchActivity", "ConversationActivity",
                "UserActivity bob", "UserActivity me", "TweetActivity: #tag", "http://example.com/a",
                tw.baseUrl() + "media/" + (id + 1) + ".png");
        assertEquals(want.size() + 1, l.getAdapter().getCount());
        for (int i = 0; i < want.size(); i++) {
            l.performItemClick(null, i + 1, 0);
            // The test waits for each row's activity to start before describing it.
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            assertEquals(want.get(i), next(a));
        }
    }

    private String snapshot() {
        SharedPreferences p = prefs();
        // Every setting is read through Setting, together with a few raw preferences, favstar and
        // the consumer pair, into one string, so one comparison covers all of them.
        return Arrays.asList(Setting.getTheme(), Setting.getNameFormat(), Setting.getFontSize(), Setting.getDate(),
                Setting.singleLineMode(), Setting.fastScroll(), p.getBoolean("horizon", true), Setting.getLeftCommand(),
                Setting.getLeftLongCommand(), Setting.getCenterCommand(), Setting.getCenterLongCommand(),
                Setting.getRightCommand(), Setting.getRightLongCommand(), Setting.getContextMenuList(),
                p.getString("uploadService", "0"), Setting.broadcastMode(), p.getBoolean("choco", false), Setting.sounds(),
                Setting.flipTheBird(), Setting.loadNotification(), Setting.replyNotification(),
                Setting.retweetNotification(), Setting.copyNotification(), Setting.loadHome(), Setting.loadList(),
                Setting.sleeps(), Setting.enableCache(), Setting.twiccaMode(), favstar.get(), Consumer.consumerKey(),
                Consumer.consumerSecret()).toString();
    }

    @Test
    public void everyPreferenceIsReadBackAndChangesTheRow() throws Exception {
        // This is taken before the settings screen exists, so it holds the values the code falls
        // back to.
        String before = snapshot();
        PreferenceActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(before, snapshot()); // defaults the screen stored = the code's
        // These are pairs of ListPreference key and new value.
        String[] lists = {"skin", "white", "name_type", "3", "id_size", "20", "date", "0", "left", "5", "left_long", "7",
                "center", "8", "center_long", "9", "right", "11", "right_long", "12", "uploadService", "1", "menu", "2,9"};
        // Each value is set through its preference, as if chosen on screen.
        for (int i = 0; i < lists.length; i += 2) ((ListPreference) a.findPreference(lists[i])).setValue(lists[i + 1]);
        ((EditTextPreference) a.findPreference("consumerkey")).setText("abc");
        ((EditTextPreference) a.findPreference("consumersecret")).setText("x_y");
        PreferenceScreen s = a.getPreferenceScreen();
        // Every checkbox in every category is flipped; each top-level preference is cast to a
        // group.
        for (int i = 0; i < s.getPreferenceCount(); i++) {
            PreferenceGroup g = (PreferenceGroup) s.getPreference(i);
            for (int j = 0; j < g.getPreferenceCount(); j++)
                if (g.getPreference(j) instanceof CheckBoxPreference) {
                    CheckBoxPreference c = (CheckBoxPreference) g.getPreference(j);
                    c.setChecked(!c.isChecked());
                }
        }
        // For example, skin white reads back as theme 1 and id_size 20 as font size 20.0, and each
        // flipped checkbox reads back inverted.
        assertEquals("[1, 3, 20.0, 0, true, true, false, 5, 7, 8, 9, 11, 12, 2,9, 1, true, true, true, true, false, "
                + "false, false, false, true, true, true, false, true, true, abc, YOUR_CONSUMER_SECRET]", snapshot());

        Status st = twitter(tw.addUser("bob", false)).showStatus(tw.post("bob", "hi", -1));
        Dip.set(1);
        StatusView v = new StatusView(app, Icon.getInstance());
        // get with a null view builds a new row, and its holder is the row's tag.
        TimelineViewHolder h = (TimelineViewHolder) v.get(null, st, 0, false).getTag();
        // name_type 3 hides the name line.
        assertEquals(View.GONE, h.name.getVisibility());
        assertEquals(20f, h.content.getTextSize(), 0);
        // The white skin gives dark content text.
        assertEquals(Color.rgb(0x22, 0x22, 0x22), h.content.getCurrentTextColor());
        // date 0 shows an hh:mm:ss clock time, followed by the source.
        assertTrue(h.information.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d  via web"));
        prefs().edit().putString("name_type", "2").putString("skin", "black").putString("date", "2").commit();
        // The changed preferences are read again before the next row is built.
        v.initializeSetting();
        h = (TimelineViewHolder) v.get(null, st, 0, false).getTag();
        // name_type 2 shows the bare screen name, and the black skin gives light text.
        assertEquals("bob", h.name.getText().toString());
        assertEquals(Color.rgb(0xee, 0xee, 0xee), h.content.getCurrentTextColor());
        assertTrue(h.information.getText().toString().matches("\\d+秒前  via web"));
    }

    @Test
    public void refreshFooterStatesAndThemes() {
        Dip.set(1);
        RefreshFooterView f = new RefreshFooterView(app);
        ViewGroup v = f.getInstance();
        TextView t = (TextView) v.findViewById(R.id.reload);
        ImageView p = (ImageView) v.findViewById(R.id.progress);
        assertEquals(app.getString(R.string.read_more), t.getText().toString());
        // LOADING swaps the label and starts an animation on the spinner; NORMAL clears the
        // animation.
        f.setState(RefreshFooterView.LOADING);
        assertEquals(app.getString(R.string.loading), t.getText().toString());
        assertNotNull(p.getAnimation());
        f.setState(RefreshFooterView.NORMAL);
        assertNull(p.getAnimation());
        f.setTheme(Setting.WHITE);
        // The white theme gives dark text and the white spinner drawable, while the black theme
        // gives light text.
        assertEquals(0xff333333, t.getCurrentTextColor());
        assertEquals(R.drawable.spinner_white_16, shadowOf(p.getDrawable()).getCreatedFromResId());
        assertEquals(20, v.getPaddingTop());
        f.setTheme(Setting.BLACK);
        assertEquals(0xffdddddd, t.getCurrentTextColor());
    }

    @Test
    public void timelineAdapterAndStatusListRules() throws Exception {
        Twitter b = twitter(tw.addUser("bob", false));
        for (int i = 0; i < 3; i++) tw.post("bob", "t" + i, -1);
        tw.favorite("bob", tw.lastTweetId());
        List<Status> l = b.getUserTimeline(); // newest first
        StatusList sl = new StatusList();
        sl.add(l);
        final StringBuilder log = new StringBuilder();
        // This StatusView only logs the parity and the new flag for each position.
        TimelineAdapter ad = new TimelineAdapter(sl, new StatusView(app, null) {
            public View get(View v, Status s, int parity, boolean isNew) {
                log.append(parity).append(isNew ? "N " : "- ");
                return null;
            }
        }, l.get(1).getId());
        for (int i = 0; i < 3; i++) ad.getView(i, null, null);
        // Parity starts at 1 at position 0 and alternates; positions 1 and 2, the given status and
        // the older one, are flagged new.
        assertEquals("1- 0N 1N ", log.toString());
        // autopaging is off at the middle id and at -1, and on when the id is one below the oldest
        // loaded status.
        assertFalse(ad.autopaging());
        ad.setLastTweetId(l.get(2).getId() - 1);
        assertTrue(ad.autopaging());
        ad.setLastTweetId(-1);
        assertFalse(ad.autopaging());

        long id = l.get(0).getId(), id2 = l.get(1).getId();
        sl.clear();
        assertSame(l.get(0), StatusList.getById(id)); // the index outlives clear
        assertTrue(StatusList.isFavorited(id)); // the status's own flag
        // putFavorite overrides the status's own favorited flag.
        StatusList.putFavorite(id, false);
        assertFalse(StatusList.isFavorited(id));
        StatusList.clearSelected();
        StatusList.putSelection(id, true);
        StatusList.putSelection(id2, true);
        StatusList.putSelection(id, true);
        StatusList.putSelection(id2, false);
        // Putting id twice keeps a single entry, and a false selection removes id2, which leaves
        // only l.get(0).
        assertEquals(Arrays.asList(l.get(0)), StatusList.getSelectedStatuses());
        sl.add(l);
        assertTrue(sl.delete(id));
        // A second delete of the same id returns false; the two older statuses move up to
        // positions 0 and 1.
        assertFalse(sl.delete(id));
        assertEquals(l.subList(1, 3), Arrays.asList(sl.get(0), sl.get(1)));
    }

    @Test
    public void morseCodeAndUtilRules() {
        // A lowercase "mc " prefix marks the command, and an uppercase one does not.
        assertTrue(MorseCode.isMorseCommand("mc あ\nい"));
        assertFalse(MorseCode.isMorseCommand("MC あ"));
        // Encoding ends each character's code with a space, and decoding the same code returns
        // katakana.
        assertEquals("・－ ・・－ ", MorseCode.parseMorseCode("いう"));
        assertEquals("イウ", MorseCode.parseString("・－ ・・－ "));
        assertTrue(MorseCode.isMorseCode("・－ ・・－ "));
        // A Latin letter among the symbols means the text is not Morse.
        assertFalse(MorseCode.isMorseCode("・a"));
        assertTrue(Util.isReply("hi @Me!", "me"));
        assertTrue(Util.isReply("\u260eme", "ME"));
        assertFalse(Util.isReply("@meme", "me"));
        assertEquals("web", Util.removeTag("<a href=\"x\">web</a>"));
        Uri u = Uri.parse("https://twitter.com/bob/status/123");
        // A /status/ path counts as a status URL only, and its id parses to 123.
        assertTrue(Util.isStatusUrl(u) && !Util.isUserUrl(u));
        assertEquals(123L, (long) Util.getStatusId(u));
        assertTrue(Util.isUserUrl(Uri.parse("https://twitter.com/bob")));
        assertTrue(Util.isUserUrl(Uri.parse("https://twitter.com/#!/bob/x")));
        // Each URL and each mention becomes an anchor, and mentions link to the profile on
        // twitter.com; a repeated URL is wrapped again, and "@bo" stays separate from "@bob".
        assertEquals("<a href=\"http://a.jp\">http://a.jp</a> <a href=\"http://a.jp/b\">http://a.jp/b</a> "
                + "<a href=\"http://a.jp\">http://a.jp</a> <a href=\"https://twitter.com/bo\">@bo</a> "
                + "<a href=\"https://twitter.com/bob\">@bob</a>", Util.addLinkTag("http://a.jp http://a.jp/b http://a.jp @bo @bob"));
    }
}
