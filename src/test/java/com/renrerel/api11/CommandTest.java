/*
 * Robolectric tests of the tweet-screen commands. Each test opens one tweet through
 * IntentActivity's link handling into StatusActivity, binds a command number to a centre tap
 * through the "center" preference, taps the first row, and checks what tw recorded, which intents
 * started, and which dialogs and toasts appeared. Results come from worker threads, so checks go
 * through waitFor, which runs the main looper until they hold. Level state is seeded and read
 * through the "lvSystem" preferences, and SecretActivity's boxes are clicked directly to turn its
 * modes on.
 */
package com.renrerel.api11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renrerel.api11.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends AppTestBase {
    /**
     * The StatusActivity now shown; show replaces it each time a tweet is reopened.
     */
    StatusActivity a;
    ListView list;
    /**
     * Added lazily by open, so several open calls in one test share one default account.
     */
    Account me;

    /**
     * The preferences holding level, experience and the PP counts that tests seed and check.
     */
    SharedPreferences lv() {
        return app.getSharedPreferences("lvSystem", Context.MODE_PRIVATE);
    }

    /** bob's new tweet shown on StatusActivity of the default account "me". */
    long open(String text) throws Exception {
        if (me == null) me = addAccount("me");
        tw.addUser("bob", false);
        long id = tw.post("bob", text, -1);
        show(id);
        return id;
    }

    /** The tweet opened from its link, as IntentActivity hands it on. */
    void show(long id) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/bob/status/" + id));
        // IntentActivity turns the link into its next started intent, and StatusActivity is built
        // from exactly that intent.
        a = Robolectric.buildActivity(StatusActivity.class, shadowOf(Robolectric.buildActivity(IntentActivity.class, link).setup().get()).getNextStartedActivity()).setup().get();
        list = find(a.getWindow().getDecorView());
        // Rows appear only after a worker loads the tweet, so this waits until the list has one.
        waitFor(() -> list.getCount() > 0);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** A tap in the centre fifth, with cmd set as its command. */
    void tap(int cmd) {
        // commit writes at once, so the tap below already reads the new command.
        prefs().edit().putString("center", "" + cmd).commit();
        // The ACTION_DOWN at half the screen width gives the list a touch position, which places
        // the following item click in the centre.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.getResources().getDisplayMetrics().widthPixels / 2f, 5, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    Intent started(int cmd) {
        tap(cmd);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks the OptionMenu row (0 is the tweet itself). */
    Intent row(int position) {
        tap(Command.MENU);
        // The menu dialog holds its own ListView; the click needs only a position, so a null view
        // is enough.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    static void yes() {
        // Idling afterwards runs the work the positive button posted to the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ticks SecretActivity's boxes (0 AirFav, 1 toggle, 2 vuvuzela). */
    void secret(Intent i, int... boxes) {
        // The content view's first child is the vertical layout; its children are the boxes in the
        // order they were added.
        ViewGroup g = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(SecretActivity.class, i).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // performClick flips a box, so one that is already on is turned off.
        for (int b : boxes) g.getChildAt(b).performClick();
    }

    @Test // 19
    public void favouriteUnfavouriteDialogAndToggleLock() throws Exception {
        long id = open("hi");
        tap(Command.FAVORITE);
        waitFor(() -> tw.isFavorited("me", id));
        tap(Command.FAVORITE);
        waitFor(() -> !tw.isFavorited("me", id));
        tap(Command.FAVORITE_DIALOG);
        yes();
        waitFor(() -> tw.isFavorited("me", id));
        // Turning on the toggle switch and reopening the tweet makes the next favourite tap leave
        // the favourite in place.
        secret(null, 1);
        show(id);
        tap(Command.FAVORITE);
        // There is no change to wait for here, so a fixed pause and one idle give any unfavourite
        // request time to arrive before the check.
        Thread.sleep(500);
        idle();
        assertTrue(tw.isFavorited("me", id));
    }

    @Test // 11, 25 (save, showExp): the switches hold on a tweet screen opened before SecretActivity
    public void konamiOpensSecretWhoseSwitchesDriveAirFavAndVuvuzela() throws Exception {
        long id = open("hi");
        TweetActivity t = Robolectric.buildActivity(TweetActivity.class).setup().get();
        ((TextView) t.findViewById(R.id.TweetContent)).setText("上上下下左右左右BA");
        t.findViewById(R.id.TweetButton).performClick();
        Intent i = shadowOf(t).getNextStartedActivity();
        assertEquals(SecretActivity.class.getName(), i.getComponent().getClassName());
        // Still one tweet: the button opened SecretActivity and did not post the text.
        assertEquals(1, tw.tweetCount());
        // Ticks boxes 0 and 2, turning on AirFav and vuvuzela.
        secret(i, 0, 2);
        t = Robolectric.buildActivity(TweetActivity.class).setup().get();
        t.findViewById(R.id.PasteButton).performClick();
        assertEquals("ブォオオオオオオオオオオ", ((TextView) t.findViewById(R.id.TweetContent)).getText().toString());
        tap(Command.FAVORITE);
        waitForToast("@bobをふぁぼって1EXP獲得");
        waitFor(() -> {
            // The save is clicked again on each pass until the stored experience shows the single
            // EXP.
            shadowOf(a).clickMenuItem(R.id.menu_save);
            return lv().getInt("experience", 0) == 1;
        });
        waitForToast("Lv 1 EXP 1 / 100");
        tap(Command.FAVORITE);
        waitForToast("あんふぁぼしました");
        assertFalse(tw.isFavorited("me", id));
        // With AirFav on, both taps only show toasts; no favorite request is sent.
        assertFalse(tw.requests().toString().contains("favorites"));
    }

    @Test // 20
    public void retweetRetweetDialogAndQuote() throws Exception {
        long id = open("hi");
        tap(Command.RETWEET);
        // The retweet arrives as a second tweet whose text quotes the author, checked on the next
        // line.
        waitFor(() -> tw.tweetCount() == 2);
        assertEquals("RT @bob: hi", tw.text(tw.lastTweetId()));
        tap(Command.RETWEET_DIALOG);
        yes();
        waitFor(() -> tw.tweetCount() == 3);
        // The quote command opens the tweet screen with a leading space and the tweet's link as
        // its text.
        assertEquals(" https://twitter.com/#!/bob/status/" + id, started(Command.RETWEET_QUOTE).getStringExtra("text"));
    }

    @Test // 20, 22
    public void protectedAuthorIsNeitherRetweetedNorShared() throws Exception {
        me = addAccount("me");
        tw.addUser("carol", true);
        show(tw.post("carol", "secret", -1));
        // Each of the three commands on a protected author's tweet must end in a toast, with no
        // dialog and no started activity.
        for (int cmd : new int[] {Command.RETWEET, Command.RETWEET_DIALOG, Command.SHARE}) tap(cmd);
        idle();
        // Three toasts: one refusal per command.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("鍵アカウントです", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(tw.requests().toString().contains("retweet"));
    }

    @Test // 21
    public void replyCopyAndFavouriteCopy() throws Exception {
        long id = open("hi");
        Intent i = started(Command.REPLY);
        assertEquals(TweetActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getLongExtra("inReplyToStatusId", 0));
        assertEquals("bob", i.getStringExtra("screenName"));
        assertEquals("hi", started(Command.COPY).getStringExtra("text"));
        tap(Command.FAVORITE_COPY);
        waitFor(() -> tw.isFavorited("me", id) && tw.tweetCount() == 2);
        assertEquals("hi", tw.text(tw.lastTweetId()));
    }

    @Test // 22
    public void showUserSearchSameTweetAndShare() throws Exception {
        long id = open("hi");
        Intent i = started(Command.USER);
        assertEquals(UserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("bob", ((twitter4j.User) i.getSerializableExtra("user")).getScreenName());
        i = started(Command.STEAL_TL);
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, ((Status) i.getSerializableExtra("status")).getId());
        i = started(Command.SHARE);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("bob: hi [http://twitter.com/bob/status/" + id + "]", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test // 23
    public void tofuBusterAndFavstarPages() throws Exception {
        long id = open("hi");
        // While the tofu app is not installed, the command opens its market page.
        assertEquals("https://market.android.com/details?id=com.product.kanzmrsw.tofubuster", started(Command.TOFU).getDataString());
        assertEquals("http://ja.favstar.fm/users/bob/recent", started(Command.FAVSTAR).getDataString());
        assertEquals("http://ja.favstar.fm/t/" + id, started(Command.CHECK_FAV).getDataString());
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "com.product.kanzmrsw.tofubuster";
        // After a launcher entry for that package is registered, the same command launches the app
        // directly with the tweet text.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
        Intent i = started(Command.TOFU);
        assertEquals("com.product.kanzmrsw.tofubuster.TofuBuster", i.getComponent().getClassName());
        assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test // 24: a retweet or an earlier favourite does not stop the rest of its chunk
    public void milkyWayFavouritesTheAuthorsRecentTweets() throws Exception {
        // Level 20 is seeded so the command in row 2 is available.
        lv().edit().putInt("level", 20).commit();
        long[] ids = new long[9];
        ids[0] = open("t0");
        for (int k = 1; k < 9; k++) ids[k] = tw.post("bob", "t" + k, -1);
        tw.addUser("alice", false);
        long other = tw.post("alice", "a", -1);
        tw.retweet("bob", other); // newest first, chunks of two: [RT, t8] [t7, t6] ...
        // t7 is favourited already, so the chunk holding it must still favourite t6.
        tw.favorite("me", ids[7]);
        row(2);
        yes();
        waitFor(() -> {
            for (long id : ids) if (!tw.isFavorited("me", id)) return false;
            return lv().getInt("PP_nightHead", 0) == 4;
        });
        // The retweet in the first chunk is skipped, so the retweeted tweet is never favourited.
        assertFalse(tw.isFavorited("me", other));
    }

    @Test // 24
    public void multipleDirectReplyAndIntroduceInBroadcastMode() throws Exception {
        // Level 40 is seeded so the rows used below are available.
        lv().edit().putInt("level", 40).commit();
        me = addAccount("me");
        addAccount("sub");
        tw.post("me", "配信中 #ryusei", -1);
        long id = open("hi");
        row(3);
        yes();
        // Both stored accounts favourite the tweet, and one use takes PP_multiple from 15 to 14.
        waitFor(() -> tw.isFavorited("me", id) && tw.isFavorited("sub", id) && lv().getInt("PP_multiple", 0) == 14);
        Intent i = row(1);
        // Row 1 opens the tweet screen as a reply, with the cursor placed at BRAIN.
        assertEquals(TweetActivity.BRAIN, i.getIntExtra("cursor", 0));
        assertEquals(id, i.getLongExtra("inReplyToStatusId", 0));
        assertEquals("（@bob）", row(4).getStringExtra("text"));
        prefs().edit().putBoolean("broadcastMode", true).commit();
        // Broadcast mode appends the hashtag taken from the account's seeded tweet to the
        // introduction text.
        assertEquals("（@bob） #ryusei", row(4).getStringExtra("text"));
    }

    @Test // 19, 25: a favourite on a tweet screen earns EXP, levels up and refills PP; retweet and unfavourite are told
    public void favouriteOnATweetScreenEarnsExpAndLevelsUp() throws Exception {
        // Seeded one favourite short of level 40, with no night-head PP and one multiple PP.
        lv().edit().putInt("level", 39).putInt("experience", 3899).putInt("PP_nightHead", 0).putInt("PP_multiple", 1).commit();
        long id = open("hi");
        tap(Command.MULTIPLE);
        // Level 39 is too low for the multiple command, so it only toasts.
        waitForToast("レベルが足りません");
        tap(Command.FAVORITE);
        waitForToast("レベルアップ！ Lv40");
        // The gain toast is expected to show one more than the experience stored after the
        // level-up, and the save toast the stored value itself.
        int exp = lv().getInt("experience", 0) + 1;
        assertTrue(ShadowToast.showedToast("@bobをふぁぼって" + exp + "EXP獲得"));
        assertEquals(40, lv().getInt("level", 0));
        // The level-up refills night-head PP from 0 to 5.
        assertEquals(5, lv().getInt("PP_nightHead", 0));
        shadowOf(a).clickMenuItem(R.id.menu_save);
        waitForToast("Lv 40 EXP " + (exp - 1) + " / 4000");
        tap(Command.RETWEET);
        waitForToast("リツイートしました");
        tap(Command.FAVORITE);
        waitForToast("あんふぁぼしました");
        tap(Command.MULTIPLE);
        // Level 40 shows 15 of 15 multiple PP, so the level-up also refilled it from the seeded 1.
        assertEquals("使いますか？ PP 15/15", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Emptied PP is read when the tweet is reopened, so the next tap reports too little PP.
        lv().edit().putInt("PP_multiple", 0).commit();
        show(id);
        tap(Command.MULTIPLE);
        waitForToast("PPが足りません");
    }

    @Test // 25: the extra branch (a random draw below 10 on the face text) posts its reply
    public void flipTheBirdRepliesToTheFavouritedTweet() throws Exception {
        prefs().edit().putBoolean("FlipTheBird", true).commit();
        long id = open("(´へωへ`*)");
        // The branch depends on a random draw, so up to 200 favourites are tried, each other
        // outcome undone with an unfavourite before the next try.
        for (int n = 0; n < 200 && tw.tweetCount() == 1; n++) {
            ShadowToast.reset();
            tap(Command.FAVORITE);
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            if (ShadowToast.showedToast(app.getString(R.string.flipped_the_bird))) {
                waitFor(() -> tw.tweetCount() == 2);
            } else {
                tap(Command.FAVORITE);
                waitForToast(app.getString(R.string.on_unfavorite));
            }
        }
        // The posted tweet must reply to the favourited tweet.
        assertEquals(id, tw.inReplyTo(tw.lastTweetId()));
    }

    @Test // 25
    public void hogeMenuOpensTheWindowBelowLevelFiveAndPostsFromIt() throws Exception {
        long id = open("hi");
        shadowOf(a).clickMenuItem(R.id.menu_hoge);
        // At level 1 the menu opens the tweet window with the level text and also shows the face
        // text as a toast.
        assertEquals("流星のレベルが1になりました", shadowOf(a).getNextStartedActivity().getStringExtra("text"));
        waitForToast("(´へωへ`*)");
        shadowOf(a).clickMenuItem(R.id.menu_hoge);
        assertEquals("(´へωへ`*)", shadowOf(a).getNextStartedActivity().getStringExtra("text"));
        // At level 5 with "eps" off, the menu posts the level text directly and starts no
        // activity.
        lv().edit().putInt("level", 5).putBoolean("eps", false).commit();
        show(id);
        shadowOf(a).clickMenuItem(R.id.menu_hoge);
        waitFor(() -> tw.text(tw.lastTweetId()).equals("流星のレベルが5になりました"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test // 25
    public void backupRestoresAHigherLevelOnly() {
        // A backup whose level is above the stored one is restored, experience included.
        Robolectric.buildActivity(BackupActivity.class, new Intent("com.renrerel.backup").putExtra("level", 7).putExtra("experience", 3)).setup();
        assertEquals("復元しました", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(BackupActivity.class, new Intent("com.renrerel.backup").putExtra("level", 3)).setup();
        assertEquals("今のレベルのほうが高いよ", ShadowToast.getTextOfLatestToast());
        // The lower backup was refused, so level 7 and experience 3 remain.
        assertEquals(7, lv().getInt("level", 0));
        assertEquals(3, lv().getInt("experience", 0));
        // An intent with any other action only shows the error toast.
        Robolectric.buildActivity(BackupActivity.class, new Intent("com.renrerel.other")).setup();
        assertEquals("なにかがおかしいよ", ShadowToast.getTextOfLatestToast());
    }
}
