package com.renrerel.api11;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows short messages as toasts. Command and Level call it from worker threads, so every message
 * is posted to the main looper before it reaches the screen.
 */
public class TwitterNotification {
    private static TwitterNotification instance;

    /**
     * The application context, so the singleton does not keep the first activity alive.
     */
    private Context context;
    private Handler handler;

    private TwitterNotification(Context c) {
        this.context = c;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized TwitterNotification getInstance(Context c) {
        if (instance == null) {
            instance = new TwitterNotification(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows the text as a toast; safe to call from any thread.
     *
     * @param text message
     */
    public void show(final CharSequence text) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the common error text and logs the detail.
     *
     * @param message detail of the error (an exception message may be null)
     */
    public void error(String message) {
        Log.d("error", String.valueOf(message));
        show(context.getText(R.string.error));
    }
}
