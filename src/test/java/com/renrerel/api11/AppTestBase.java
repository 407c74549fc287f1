package com.renrerel.api11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shared set-up of the tests: the Twitter stand-in, the preferences, accounts, and waiting for
 * the app's worker threads.
 */
public abstract class AppTestBase {
    protected TwitterStandIn tw;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        tw = TwitterStandIn.get();
        tw.reset();
        app = RuntimeEnvironment.getApplication();
        // Setting keeps the preferences of the first application in this JVM; each test has a new one.
        Field f = Setting.class.getDeclaredField("setting");
        f.setAccessible(true);
        f.set(null, prefs());
        // As Android does, refuse a connection that the app's own code opens on the main thread.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread())
                    for (StackTraceElement e : new Throwable().getStackTrace())
                        if (e.getClassName().matches("com\\.renrerel\\.api11\\.(?!(AppTestBase|Start|\\w*Test)\\b).*"))
                            throw new NetworkOnMainThreadException();
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void closeStream() {
        UserStreamListenerImpl.getInstance().finishActivity();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A stand-in user stored as the app stores an account after OAuth. */
    protected Account addAccount(String name) throws Exception {
        String token = tw.addUser(name, false);
        Twitter t = twitter(token);
        AccountManager m = new AccountManager(app);
        Account a = m.parseAccount(t.showUser(t.getId()), token, token + "s");
        m.addAccount(a);
        return a;
    }

    protected Twitter twitter(String token) {
        ConfigurationBuilder b = new ConfigurationBuilder();
        b.setOAuthAccessToken(token).setOAuthAccessTokenSecret(token + "s")
                .setOAuthConsumerKey("YOUR_CONSUMER_KEY").setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
        return new TwitterFactory(b.build()).getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post to it), or fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }
}
