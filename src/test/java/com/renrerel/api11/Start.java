/*
 * Opens the settings screen under Robolectric with native graphics, prints the text of each shown,
 * non-empty TextView in the window, and saves a PNG of the screen to target/start.png. `start`
 * prints the base URL from TwitterStandIn.get(), makes the activity visible, runs pending
 * main-thread work, then walks the decor view with `print` and draws it into a bitmap.
 */
package com.renrerel.api11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrerel.api11.activity.SettingActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.TwitterStandIn;

/**
 * The start command (see README): opens the launcher in Robolectric with the Twitter stand-in
 * running, prints the texts the screen shows and writes target/start.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("Twitter stand-in at " + TwitterStandIn.get().baseUrl());
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        // This runs queued main-thread tasks, so the printed and drawn tree matches what the
        // screen shows.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full color and alpha
        // for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to target/start.png");
    }

    private static void print(View view) {
        // Hidden views and views with empty text are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The walk is depth-first, so texts print in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
