/*
 * Drives the settings screen under Robolectric: its preference rows, adding accounts through the
 * OAuth screen and a PIN, deleting accounts, choosing lists, the keyword screens, the version row
 * and the avatar collection service. `tap` finds a preference's row in the list adapter and clicks
 * it, as a user would. `openOAuth` opens the OAuth screen from settings, follows its browser link
 * and scrapes a seven-digit PIN from the returned page. `sendPin` types a PIN and hands the OAuth
 * screen's result back to settings. openOAuth must run before sendPin, because it fills the
 * `request` and `pin` fields that sendPin reads.
 */
package com.renrerel.api11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrerel.api11.activity.KeywordSettingActivity;
import com.renrerel.api11.activity.OAuthActivity;
import com.renrerel.api11.activity.SettingActivity;
import com.renrerel.api11.service.AvatarCollectionService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * This field is set by openOAuth and read by sendPin, so that the OAuth screen's result
     * reaches settings as the answer to that same request.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * This holds the seven-digit PIN scraped in openOAuth; badOrWrongPinStoresNothing derives
     * invalid and wrong inputs from it.
     */
    private String pin;

    @Test
    public void launcherOpensSettingsFromPref() {
        PreferenceActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNotNull(a.findPreference("add_account"));
        assertNotNull(a.findPreference("menu"));
        // The list carries the platform list id, which is what getListView and therefore `tap`
        // depend on.
        assertEquals(android.R.id.list, a.getListView().getId());
    }

    @Test
    public void addAccountsThroughOAuth() throws Exception {
        SettingActivity s = settings();
        AccountManager m = new AccountManager(app);
        sendPin(s, openOAuth(s, "alice"), null);
        // The account is stored in the background; the test polls for the started service as the
        // sign that storing has finished.
        waitFor(() -> shadowOf(s).peekNextStartedService() != null);
        assertEquals(1, m.getAccountsCount());
        // The first account added becomes the default and holds the token that `tw.addUser`
        // returns for alice.
        assertEquals(tw.addUser("alice", false), m.getDefaultAccount().getToken());
        assertEquals(AvatarCollectionService.START_ACTION, shadowOf(s).getNextStartedService().getAction());
        sendPin(s, openOAuth(s, "bob"), null);
        waitFor(() -> shadowOf(s).peekNextStartedService() != null);
        assertEquals(2, m.getAccountsCount());
        assertEquals(tw.userId("bob"), m.getAccount(1).getId());
        // Adding a second account leaves the first one as the default.
        assertEquals("alice", m.getDefaultAccount().getScreenName());
    }

    @Test
    public void badOrWrongPinStoresNothing() throws Exception {
        SettingActivity s = settings();
        ViewGroup v = openOAuth(s, "alice");
        // These are six digits, then seven characters ending in a letter; both are refused on the
        // screen, Send stays enabled, and no access_token request is sent.
        for (String bad : new String[] { pin.substring(1), pin.substring(1) + "a" }) {
            ((EditText) v.getChildAt(1)).setText(bad);
            v.getChildAt(2).performClick();
            assertTrue(v.getChildAt(2).isEnabled());
        }
        idle();
        assertFalse(tw.requests().toString().contains("access_token"));
        // This picks a well-formed seven-digit PIN that differs from the real one.
        String wrong = pin.equals("1234567") ? "7654321" : "1234567";
        sendPin(s, v, wrong);
        // A wrong PIN in the right format still stores no account and starts no service.
        assertEquals(0, new AccountManager(app).getAccountsCount());
        assertNull(shadowOf(s).getNextStartedService());
    }

    @Test
    public void deleteAccounts() throws Exception {
        addAccount("alice");
        addAccount("bob");
        addAccount("carol");
        AccountManager m = new AccountManager(app);
        // Accounts are alice, bob, carol, so index 1 is bob; deleting the default makes alice, the
        // first remaining account, the default.
        m.setDefaultAccount(1);
        SettingActivity s = settings();
        assertEquals("@bob", delete(s, 1));
        assertEquals("alice", m.getDefaultAccount().getScreenName());
        // Accounts are now alice and carol, so index 1 is carol, and deleting row 0 (alice) leaves
        // carol as the default.
        m.setDefaultAccount(1);
        delete(s, 0);
        assertEquals("carol", m.getDefaultAccount().getScreenName());
        // No service intent is sent while accounts remain.
        assertNull(shadowOf(s).getNextStartedService());
        delete(s, 0);
        assertEquals(0, m.getAccountsCount());
        // Deleting the last account sends STOP_ACTION to the avatar service.
        assertEquals(AvatarCollectionService.STOP_ACTION, shadowOf(s).getNextStartedService().getAction());
        tap(s, "delete_account");
        // With no accounts, the delete dialog still opens, but it has zero items.
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void editListsStoresTickedListsOfDefaultAccount() throws Exception {
        addAccount("alice");
        addAccount("bob");
        tw.addList("alice", "a");
        tw.addList("bob", "friends");
        // addList returns the list id, which is compared with the stored one below.
        int news = tw.addList("bob", "news");
        AccountManager m = new AccountManager(app);
        // bob is the default, so the dialog offers only bob's lists, in order, and not alice's
        // "a".
        m.setDefaultAccount(1);
        tap(settings(), "edit_lists");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[friends, news]", java.util.Arrays.toString(shadowOf(d).getItems()));
        // This ticks item 1, "news", before confirming, so only that list is stored.
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<AccountUserList> l = m.getDefaultAccount().getUserLists();
        assertEquals(1, l.size());
        assertEquals(news, l.get(0).getId());
        assertEquals("news", l.get(0).getName());
        // alice's account at index 0 is left with no lists.
        assertTrue(m.getAccount(0).getUserLists().isEmpty());
    }

    @Test
    public void editListsRefusedShowsErrorOnly() throws Exception {
        tap(settings(), "edit_lists"); // no account yet: nothing opens
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // This account's credentials are refused, so edit_lists shows only the error toast and no
        // dialog.
        new AccountManager(app).addAccount(new Account(1, "ghost", "bad", "bads"));
        tap(settings(), "edit_lists");
        waitForToast(app.getString(R.string.error));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keywordsAreAddedDeletedAndKept() {
        SettingActivity s = settings();
        tap(s, "efbMode");
        Intent efb = shadowOf(s).getNextStartedActivity();
        KeywordSettingActivity k = Robolectric.buildActivity(KeywordSettingActivity.class, efb).setup().get();
        // The empty word is ignored, so only foo and bar are added; words added with the NG button
        // show an "NG: " prefix.
        for (String w : new String[] { "", "foo", "bar" }) type(k, w, R.id.addButton);
        type(k, "", R.id.ngButton);
        type(k, "baz", R.id.ngButton);
        assertEquals("[foo, bar, NG: baz]", rows(k));
        ((ListView) k.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("[bar, NG: baz]", rows(k));
        // A new screen built from the same intent shows the same rows, so the changes were stored.
        assertEquals("[bar, NG: baz]", rows(Robolectric.buildActivity(KeywordSettingActivity.class, efb).setup().get()));
        tap(s, "egoWord");
        // The egoWord screen keeps a separate list, which is still empty.
        assertEquals("[]", rows(Robolectric.buildActivity(KeywordSettingActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get()));
    }

    @Test
    public void versionTappedTwelveTimesOpensPage() {
        SettingActivity s = settings();
        // Eleven taps start nothing and keep settings open; the twelfth starts a VIEW intent and
        // finishes the screen.
        for (int i = 0; i < 11; i++) tap(s, "version");
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(s.isFinishing());
        tap(s, "version");
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
        assertTrue(s.isFinishing());
    }

    @Test
    public void avatarServiceSchedulesStoresBlocksCleansCacheAndStops() throws Exception {
        // External storage is marked mounted before the service works in its external cache
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Account a = addAccount("alice");
        tw.addUser("spam", false);
        tw.block("alice", "spam");
        AvatarCollectionService svc = Robolectric.buildService(AvatarCollectionService.class).create().get();
        ShadowAlarmManager am = shadowOf((AlarmManager) svc.getSystemService(AlarmManager.class));
        // START_ACTION schedules an alarm that repeats every day and whose PendingIntent carries
        // INTERVAL_ACTION.
        svc.onStartCommand(new Intent(AvatarCollectionService.START_ACTION), 0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AvatarCollectionService.INTERVAL_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        File old = new File(svc.getExternalCacheDir(), "old"), fresh = new File(svc.getExternalCacheDir(), "new");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // This ages the file by 25 * 3600 * 1000 = 90,000,000 ms, which is more than one day,
        // while the other file stays new.
        old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // INTERVAL_ACTION deletes the old cache file and keeps the new one, then writes alice's
        // blocks to the block table in the background.
        svc.onStartCommand(new Intent(AvatarCollectionService.INTERVAL_ACTION), 0, 2);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        SQLiteDatabase db = new AccountHelper(app).getReadableDatabase();
        // The block rows are written asynchronously, so the test polls the row count before
        // querying.
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "block") > 0);
        // Exactly one row, spam's user id, is stored under alice's id.
        Cursor c = db.rawQuery(
                "select blocked_id from block where user_id = ?", new String[] { "" + a.getId() });
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(tw.userId("spam"), c.getLong(0));
        // STOP_ACTION cancels the daily alarm.
        svc.onStartCommand(new Intent(AvatarCollectionService.STOP_ACTION), 0, 3);
        assertNull(am.getNextScheduledAlarm());
    }

    private static SettingActivity settings() {
        // Each call builds a new activity, so what it shows depends only on the stored preferences
        // and accounts.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private static void tap(PreferenceActivity a, String key) {
        ListView l = a.getListView();
        ListAdapter ad = l.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so matching by identity
            // is enough; if no row matches, the test fails with the key.
            if (ad.getItem(i) == a.findPreference(key)) {
                l.performItemClick(ad.getView(i, null, l), i, ad.getItemId(i));
                return;
            }
        }
        fail(key);
    }

    /** add_account as the given user, Browser tapped, the PIN read from the page; returns Browser/PIN/Send. */
    private ViewGroup openOAuth(SettingActivity s, String name) throws Exception {
        // This runs before the flow starts, so the authorize page below acts as this user.
        tw.signIn(name);
        tap(s, "add_account");
        // The request is kept for sendPin, which hands its result back to settings.
        request = shadowOf(s).getNextStartedActivityForResult();
        OAuthActivity o = Robolectric.buildActivity(OAuthActivity.class, request.intent).setup().get();
        final ViewGroup v = (ViewGroup) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 is the Browser button; the test waits until it is enabled before clicking it.
        waitFor(() -> v.getChildAt(0).isEnabled());
        v.getChildAt(0).performClick();
        Intent view = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser is not run; the page behind the started VIEW URL is fetched directly.
        String page = new String(new URL(view.getDataString()).openStream().readAllBytes(), "UTF-8");
        // Tags are replaced by spaces so that digits inside markup still meet word boundaries, for
        // example "<b>1234567</b>" becomes " 1234567 ", and \b\d{7}\b then matches exactly seven
        // digits.
        Matcher m = Pattern.compile("\\b\\d{7}\\b").matcher(page.replaceAll("<[^>]*>", " "));
        // If no PIN is found, the failure message is the whole page.
        assertTrue(page, m.find());
        pin = m.group();
        return v;
    }

    /** Types the PIN (null: the page's), taps Send and hands its result to settings. */
    private void sendPin(SettingActivity s, ViewGroup v, String typed) throws Exception {
        ((EditText) v.getChildAt(1)).setText(typed == null ? pin : typed);
        v.getChildAt(2).performClick();
        // The view's context is the OAuth activity, whose result is read once it finishes.
        Activity o = (Activity) v.getContext();
        waitFor(o::isFinishing);
        // The result is delivered back to settings against the request captured in openOAuth.
        shadowOf(s).receiveResult(request.intent, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
    }

    private static String delete(SettingActivity s, int row) {
        tap(s, "delete_account");
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item text is read before the click, because clicking deletes that account.
        String item = d.getItems()[row].toString();
        d.clickOnItem(row);
        return item;
    }

    private static void type(Activity a, String text, int button) {
        ((EditText) a.findViewById(R.id.keywordEdit)).setText(text);
        a.findViewById(button).performClick();
    }

    private static String rows(Activity a) {
        ListView l = (ListView) a.findViewById(R.id.listView);
        List<CharSequence> r = new ArrayList<CharSequence>();
        // Each row is built fresh with getView, so the list need not be laid out.
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(((TextView) l.getAdapter().getView(i, null, l)).getText());
        return r.toString();
    }
}
