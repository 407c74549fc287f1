package com.renrerel.api11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.renrerel.api11.activity.TweetActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TweetTest extends AppTestBase {
    private TweetActivity open(Intent i) {
        return Robolectric.buildActivity(TweetActivity.class, i).setup().get();
    }

    private Intent compose(String text) {
        return new Intent(app, TweetActivity.class).putExtra("text", text).putExtra("cursor", TweetActivity.FIRST);
    }

    private static EditText edit(Activity a) {
        return a.findViewById(R.id.TweetContent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void postsFromTickedAccountsWithCounterAndSound() throws Exception {
        addAccount("alice");
        addAccount("bob");
        prefs().edit().putBoolean("sound", true).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.posted), new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        TweetActivity a = open(compose(""));
        assertEquals("140", text(a, R.id.textSize));
        assertFalse(a.findViewById(R.id.TweetButton).isEnabled());
        edit(a).setText(new String(new char[141]).replace('\0', 'a'));
        assertEquals("-1", text(a, R.id.textSize));
        assertFalse(a.findViewById(R.id.TweetButton).isEnabled());
        edit(a).getText().delete(0, 1);
        assertEquals("0", text(a, R.id.textSize));
        assertTrue(a.findViewById(R.id.TweetButton).isEnabled());
        edit(a).setText("hello");
        click(a, R.id.AccountButton);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("@bob", d.getListView().getAdapter().getItem(1).toString());
        shadowOf(d).clickOnItem(1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.TweetButton);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        waitFor(() -> tw.tweetCount() == 2);
        waitFor(() -> players.size() == 2);
        assertTrue(ShadowToast.showedToast("投稿しました"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        twitter4j.Twitter t = twitter(tw.addUser("alice", false));
        assertEquals("hello", t.getUserTimeline("alice").get(0).getText());
        assertEquals("hello", t.getUserTimeline("bob").get(0).getText());
    }

    @Test
    public void replyDirectReplyAndChoco() throws Exception {
        addAccount("alice");
        tw.addUser("carol", false);
        long id = tw.post("carol", "hi", -1);
        Intent r = new Intent(app, TweetActivity.class).putExtra("screenName", "carol")
                .putExtra("inReplyToStatusId", id).putExtra("text", "hi").putExtra("cursor", TweetActivity.LAST);
        TweetActivity a = open(r);
        assertEquals("carol: hi", a.getTitle().toString());
        assertEquals(7, edit(a).getSelectionStart());
        edit(a).append("yo");
        click(a, R.id.TweetButton);
        waitFor(() -> tw.tweetCount() == 2);
        assertEquals("@carol yo", tw.text(tw.lastTweetId()));
        assertEquals(id, tw.inReplyTo(tw.lastTweetId()));

        a = open(r.putExtra("cursor", TweetActivity.BRAIN));
        assertEquals("@carol（）", edit(a).getText().toString());
        assertEquals(7, edit(a).getSelectionStart());
        assertEquals("@carolの脳内へ", a.getTitle().toString());

        prefs().edit().putBoolean("choco", true).putBoolean("horizon", false).commit();
        assertEquals("x その点トッポってすげぇよな、最後までチョコたっぷりだもん。", edit(open(compose("x"))).getText().toString());
    }

    @Test
    public void failedPostShowsError() throws Exception {
        addAccount("alice");
        TweetActivity a = open(compose("hello"));
        tw.reset();
        click(a, R.id.TweetButton);
        waitForToast("エラーが発生しました");
        assertEquals(0, tw.tweetCount());
    }

    @Test
    public void pasteRepeatsFromCaretOrVuvuzela() throws Exception {
        addAccount("alice");
        TweetActivity a = open(compose("abc"));
        edit(a).setSelection(1);
        click(a, R.id.PasteButton);
        assertEquals("abcbc", edit(a).getText().toString());
        edit(a).setSelection(5);
        click(a, R.id.PasteButton);
        assertEquals("abcbcc", edit(a).getText().toString());
        edit(a).setText("");
        click(a, R.id.PasteButton);
        assertEquals("", edit(a).getText().toString());

        app.getSharedPreferences("lvSystem", Context.MODE_PRIVATE).edit().putBoolean("vuvuzela", true).commit();
        a = open(compose("abc"));
        click(a, R.id.PasteButton);
        assertEquals("abcブォオオオオオオオオオオ", edit(a).getText().toString());
    }

    @Test
    public void morseCommandConvertsWithoutPosting() throws Exception {
        addAccount("alice");
        TweetActivity a = open(compose("mc あいう"));
        click(a, R.id.TweetButton);
        assertEquals("－－・－－ ・－ ・・－ ", edit(a).getText().toString());
        assertFalse(a.isFinishing());
        assertEquals(0, tw.tweetCount());
    }

    @Test
    public void pickedImageIsPostedWithStatus() throws Exception {
        addAccount("alice");
        final File png = new File(app.getCacheDir(), "pick.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        TweetActivity a = open(compose("pic"));
        Robolectric.setupContentProvider(Picked.class, "picked");
        Uri uri = Uri.parse("content://picked/images/" + png.getPath());
        click(a, R.id.UploadButton);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(ShadowToast.showedToast("画像を添付しました"));
        click(a, R.id.TweetButton);
        waitFor(() -> tw.tweetCount() == 1);
        assertTrue(tw.requests().contains("POST /1.1/statuses/update_with_media.json"));
        assertTrue(tw.text(tw.lastTweetId()).startsWith("pic " + tw.baseUrl() + "p/"));
    }

    /** The gallery: the picked Uri's DATA column holds the file path that follows "/images". */
    public static class Picked extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[] { u.getPath().substring(7) });
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void streamShowsOthersTweetsButNotRetweetsUntilPosted() throws Exception {
        addAccount("alice");
        tw.addUser("bob", false);
        long mine = tw.post("alice", "mine", -1);
        final TweetActivity a = open(compose("bye"));
        assertTrue(tw.awaitOpenStreams(1, 5000));
        final List<String> shown = new ArrayList<>();
        ((TextView) a.findViewById(R.id.TweetView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        tw.post("bob", "yo", -1);
        waitFor(() -> text(a, R.id.TweetView).equals("bob: yo"));
        tw.retweet("bob", mine);
        tw.post("bob", "z", -1);
        waitFor(() -> text(a, R.id.TweetView).equals("bob: z"));
        assertEquals(2, shown.size());
        click(a, R.id.TweetButton);
        assertTrue(tw.awaitOpenStreams(0, 5000));
        waitFor(() -> tw.tweetCount() == 5);
    }
}
