/*
 * Holds app-wide constants and static getters that read user preferences from the application's
 * default SharedPreferences, each with a built-in default when the key is absent. Numeric choices
 * are stored as strings and parsed on every call, so a non-numeric stored value makes that getter
 * throw NumberFormatException.
 */
package com.renrerel.api11;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting {
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    public static final String CALLBACKURL = "http://hoge.hoge/";

    /**
     * Theme codes returned by getTheme and compared in RefreshFooterView.setTheme.
     */
    public static final int BLACK = 0;
    public static final int WHITE = 1;

    /**
     * Name display formats; getNameFormat defaults to 0, which is SCREEN_AND_FULL_NAME.
     */
    public static final int SCREEN_AND_FULL_NAME = 0;
    public static final int FULL_AND_SCREEN_NAME = 1;
    public static final int SCREEN_NAME = 2;
    public static final int NONE = 3;

    public static final int REQUEST_TEXT = 0;
    public static final int REQUEST_CONV = 1;
    public static final int REQUEST_OAUTH = 2;
    public static final int REQUEST_PREF = 3;
    public static final int REQUEST_SEARCH = 4;
    public static final int REQUEST_SECRET = 5;
    public static final int REQUEST_PICK = 6;
    public static final int REQUEST_STATUS = 7;
    public static final int REQUEST_SHARE = 8;

    public static final int ALL = 0;
    public static final int ONLY_RT = 1;

    public static final int NUMBER_OF_LOADING_DATA = 20;

    public static final long CACHE_LIMIT = 24;

    /**
     * Read once when the class loads, using the Context from
     * ShootingStarApplication.getInstance(), so the class must not be used before the application
     * object exists.
     */
    private static SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(ShootingStarApplication.getInstance());

    public static boolean broadcastMode(){
        return setting.getBoolean("broadcastMode", false);
    }

    public static boolean copyNotification(){
        // Reads the key "stealNotification", not a key named after the method.
        return setting.getBoolean("stealNotification", true);
    }

    public static boolean fastScroll(){
        return setting.getBoolean("fastScroll", false);
    }

    public static boolean flipTheBird(){
        return setting.getBoolean("FlipTheBird", false);
    }

    public static boolean loadNotification(){
        return setting.getBoolean("load_notification", true);
    }

    public static boolean loadHome(){
        return setting.getBoolean("load_home", false);
    }

    public static boolean loadList(){
        return setting.getBoolean("load_list", false);
    }

    public static int getCenterCommand(){
        // The default "10" is parsed the same way as a stored value, so an absent key returns 10.
        return Integer.parseInt(setting.getString("center", "10"));
    }

    public static int getCenterLongCommand(){
        return Integer.parseInt(setting.getString("center_long", "11"));
    }

    public static String getContextMenuList(){
        // Returns an empty string when unset. OptionMenu passes the result to
        // ListPreferenceMultiSelect.parseStoredValue to get the chosen menu codes.
        return setting.getString("menu", "");
    }

    public static int getDate(){
        return Integer.parseInt(setting.getString("date", "2"));
    }

    public static float getFontSize(){
        // Parsed as a float, so a stored value with a fraction, such as 12.5, is accepted.
        return Float.parseFloat(setting.getString("id_size", "12"));
    }

    public static int getLeftCommand(){
        return Integer.parseInt(setting.getString("left", "3"));
    }

    public static int getLeftLongCommand(){
        return Integer.parseInt(setting.getString("left_long", "6"));
    }

    public static int getNameFormat(){
        return Integer.parseInt(setting.getString("name_type", "0"));
    }

    public static int getRightCommand(){
        return Integer.parseInt(setting.getString("right", "8"));
    }

    public static int getRightLongCommand(){
        return Integer.parseInt(setting.getString("right_long", "0"));
    }

    public static int getTheme(){
        // Only the exact strings white and black map to a theme constant. Any other stored string
        // yields -999, which matches neither, so RefreshFooterView.setTheme then applies neither
        // style.
        return setting.getString("skin", "black").equals("white")
                ? WHITE
                : setting.getString("skin", "black").equals("black")
                ? BLACK
                : -999;
    }

    public static boolean replyNotification(){
        return setting.getBoolean("replyNotification", true);
    }

    public static boolean retweetNotification(){
        // Reads the key "RTNotification".
        return setting.getBoolean("RTNotification", true);
    }

    public static boolean singleLineMode(){
        return setting.getBoolean("singleLine", false);
    }

    public static boolean sleeps(){
        return setting.getBoolean("sleeping", false);
    }

    public static boolean twiccaMode(){
        return setting.getBoolean("twiccaMode", false);
    }

    public static String getEgoWord(){
        return setting.getString("egoWord", "");
    }

    public static boolean sounds(){
        return setting.getBoolean("sound", false);
    }

    public static boolean enableCache(){
        return setting.getBoolean("useCaching", true);
    }
}
