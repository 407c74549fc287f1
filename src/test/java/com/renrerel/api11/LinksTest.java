/*
 * Checks where each link or share sent to IntentActivity leads under Robolectric, and checks the
 * user profile and same-text search screens built from statuses posted through `tw`. `start`
 * builds and sets up any activity for an intent. `open` feeds a VIEW URL to IntentActivity and
 * returns the activity that it started next, or null. `row` reads one text line out of the
 * screen's nested layout. The second test relies on `addAccount` and the `tw` posts running before
 * any screen is opened, because each screen reads that data when it is created.
 */
package com.renrerel.api11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrerel.api11.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestBase {
    private Activity start(Class<? extends Activity> c, Intent i) {
        // setClass replaces any component already in the intent, so an intent captured from one
        // activity can be replayed against the class passed in; setup() runs create, start and
        // resume.
        return Robolectric.buildActivity(c, i.setClass(app, c)).setup().get();
    }

    private Intent open(String url) {
        // This returns null when IntentActivity started nothing, which the test uses to tell a
        // refused URL from a handled one.
        return shadowOf(start(IntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))).getNextStartedActivity();
    }

    private static String row(Activity a, int i) {
        ViewGroup c = a.findViewById(android.R.id.content);
        // This assumes the content view's first child wraps a group whose i-th child is a
        // TextView; in the profile test, index 0 holds the @name line and index 4 a line that
        // starts with a count.
        return ((TextView) ((ViewGroup) ((ViewGroup) c.getChildAt(0)).getChildAt(0)).getChildAt(i)).getText().toString();
    }

    @Test
    public void linksAndSharesOpenTheirScreens() throws Exception {
        // A share before any account is stored opens the compose screen, which posts from none.
        Activity a = start(IntentActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
        // Robolectric records the started intent but does not launch it, so the intent is replayed
        // into TweetActivity by hand.
        a = start(TweetActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("shared", ((EditText) a.findViewById(R.id.TweetContent)).getText().toString());
        a.findViewById(R.id.TweetButton).performClick();
        assertTrue(a.isFinishing());
        // With no stored account, the button closes the screen and no tweet is counted.
        assertEquals(0, tw.tweetCount());
        addAccount("alice");
        Intent t = open("https://twitter.com/share?text=hello+world&url=http://x.example/a");
        assertEquals(TweetActivity.class.getName(), t.getComponent().getClassName());
        a = start(TweetActivity.class, t);
        assertEquals("hello world http://x.example/a", ((EditText) a.findViewById(R.id.TweetContent)).getText().toString());
        // With only url given, the text is a space followed by the URL; with only text given, no
        // space is added, as the next line checks.
        assertEquals(" http://x.example/a", open("https://twitter.com/share?url=http://x.example/a").getStringExtra("text"));
        assertEquals("hi", open("https://twitter.com/share?text=hi").getStringExtra("text"));
        // The ?s=20 query is ignored, and the number after /status/ becomes the long id extra,
        // here 123.
        t = open("https://twitter.com/bob/status/123?s=20");
        assertEquals(StatusActivity.class.getName(), t.getComponent().getClassName());
        assertEquals(123L, t.getLongExtra("id", 0));
        // The plain path, the #! fragment form and a path with a query all yield the same screen
        // name, bob.
        for (String u : new String[] { "https://twitter.com/bob", "https://twitter.com/#!/bob", "https://twitter.com/bob?lang=en" }) {
            t = open(u);
            assertEquals(UserActivity.class.getName(), t.getComponent().getClassName());
            assertEquals("bob", t.getStringExtra("screenName"));
        }
        // The bare host is not opened in the app; it is passed on as a VIEW of a fixed page.
        t = open("https://twitter.com/");
        assertEquals(Intent.ACTION_VIEW, t.getAction());
        assertEquals("http://developer.example/bird.html", t.getDataString());
        // A host other than twitter.com starts nothing and shows a toast instead.
        assertNull(open("https://example.com/bob"));
        assertTrue(ShadowToast.showedToast("この操作はできません"));
    }

    @Test
    public void userProfileAndSameTextSearch() throws Exception {
        addAccount("alice");
        tw.addUser("carol", false);
        long first = tw.post("alice", "same text", -1);
        // carol now has three tweets: this retweet, "Same Text" and "other".
        long rt = tw.retweet("carol", first);
        tw.post("carol", "Same Text", -1);
        tw.post("carol", "other", -1);
        Twitter t = twitter(tw.addUser("alice", false));
        Activity u = start(UserActivity.class, new Intent().putExtra("hasUserData", true).putExtra("user", t.showUser("carol")));
        assertEquals("@carol", row(u, 0));
        // This row's count is 3, from carol's retweet and her two posts.
        assertTrue(row(u, 4).startsWith("ツイート 3\n"));
        final Activity byName = start(UserActivity.class, new Intent().putExtra("screenName", "alice"));
        // Loading by screen name happens in the background, so the test polls until alice's single
        // tweet is counted.
        waitFor(() -> row(byName, 4).startsWith("ツイート 1\n"));
        assertEquals("alice", row(byName, 1));
        // An unknown name shows the error toast, but row 0 still shows the name that was asked
        // for.
        u = start(UserActivity.class, new Intent().putExtra("screenName", "nobody"));
        waitForToast("エラーが発生しました");
        assertEquals("@nobody", row(u, 0));

        // Opened with the retweet, the search screen fills its list in the background; the test
        // waits until it holds 3 entries.
        Activity s = start(SearchActivity.class, new Intent().putExtra("status", t.showStatus(rt)));
        final ListView list = (ListView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }
}
