/*
 * Collects static helpers for tweet text and links: reply detection, HTML tag stripping and
 * escaping, link markup, parsing status and user URLs, icon file names, recursive deletion and an
 * external storage check. Most are pure string functions. isIntentAvailable alone needs an
 * instance, and it uses the application context captured when the class loads.
 */
package com.renrerel.api11.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.renrerel.api11.ShootingStarApplication;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    public final static int FP = -1;
    public final static int WC = -2;

    /**
     * Captured once at class load, so the application instance must exist before Util is first
     * used.
     */
    private static Context context = ShootingStarApplication.getInstance();

    /**
     * 指定文字列の@から始まるユーザ名が返信先指定でないか調査する
     *
     * @return true:返信先指定に含まれる false:返信先指定に含まれない
     */
    public static boolean isReply(String replyTo, String myName) {
        // Both sides are lowercased first, making the match case-insensitive.
        replyTo = replyTo.toLowerCase();
        myName = myName.toLowerCase();
        // First form: the text ends with a marker (@ or one of the listed symbols) directly
        // followed by the name.
        boolean isReply = replyTo.matches("(?s).*[@\u260e\u262f\u2668\u2468\u3004]" + myName);
        if (!isReply) {
            // Second form: the name is followed by a character that is not a letter, digit or
            // underscore. For the name "bob", the text "hi @bob!" matches, but "@bobby" matches
            // neither form.
            isReply = replyTo.matches("(?s).*[@\u260e\u262f\u2668\u2468\u3004]" + myName
                    + "(?s)[^a-zA-Z0-9_](?s).*");
        }

        return isReply;
    }

    /**
     * 指定名ユーザがShootingStarかどうかを調べる
     *
     * @param myname Twitterユーザ名
     * @return result ShootingStarならtrue, それ以外ならfalse
     */
    public static boolean isShootingStar(String myname) {
        boolean result = false;

        // Matches names that begin with ShootingStar or are exactly 流星, since matches must cover
        // the whole string.
        result = myname.matches("^(ShootingStar.*|流星)$");

        return result;
    }

    /**
     * HTMLタグをはずす
     *
     * @param str 対象文字列
     * @return 対象文字列からHTMLタグを取り除いたもの
     */
    public static String removeTag(String str) {
        // The lazy .+? ends each tag at the first >, so "<b>x</b>" becomes "x"; an empty "<>" is
        // left as it is.
        return str.replaceAll("<.+?>", "");
    }

    /**
     * HTMLタグをエンコードする
     */
    public static String encodeTag(String str) {
        // Only angle brackets are escaped; an existing & is left alone.
        return str.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * Linkタグを付加する
     */
    public static String addLinkTag(String str) {
        String result = str;
        // http(s)
        Pattern pa = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);
        // Each match is wrapped once where it stands ($0 is the match), so a repeated link or one
        // that begins another is not wrapped again.
        Matcher ma = pa.matcher(str);
        String tmpLeft = "<a href=\"";
        String tmpRight = "</a>";

        // A URL ends at the first character outside the class, such as a space, a quote or @.
        result = ma.replaceAll(tmpLeft + "$0\">$0" + tmpRight);

        // @user
        pa = Pattern.compile("@([a-zA-Z0-9_]+)");
        ma = pa.matcher(result);
        tmpLeft = "<a href=\"https://twitter.com/";
        tmpRight = "</a>";

        // Links to the user page, using the name without its leading @ ($1).
        result = ma.replaceAll(tmpLeft + "$1\">$0" + tmpRight);

        return result;
    }

    /**
     * インテント利用可能か調べる
     *
     * @param pkg パッケージ名
     * @return true:存在する false:存在しない
     */
    public boolean isIntentAvailable(String pkg) {
        boolean isAvailable = false;

        // Only launcher entry points are considered, so a package without a launcher activity
        // reports false.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.packageName.equals(pkg)) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    /**
     * twitterのURLに含まれるステータスIDを取り出す。 プレフィクスステータスIDが
     * 0の場合はステータスを含むURLでない
     */
    public static Long getStatusId(Uri uri) {
        String sPrefixId = "0";
        String[] split = uri.toString().split("/");
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals("status") && i + 1 < split.length) {
                // The id ends before a query or fragment, as in .../status/123?s=20.
                sPrefixId = split[i + 1].split("[?#]")[0];
                break;
            }
        }

        // Without a status segment, or with one as the last part, the result is 0. A non-numeric
        // id makes parseLong throw NumberFormatException.
        return Long.parseLong(sPrefixId);
    }

    public static boolean isStatusUrl(Uri uri) {
        boolean isStatus = false;
        String[] split = uri.toString().split("/");
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals("status")) {
                isStatus = true;
                break;
            }
        }

        return isStatus;
    }

    public static boolean isUserUrl(Uri uri) {
        boolean isUser = false;
        String[] split = uri.toString().split("/");
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals("#!")) {
                isUser = true;
                break;
            }
        }
        if (split.length == 4) {
            isUser = true;
        }

        return isUser;
    }

    public static String getIconsName(String url) {
        return url.replace('/', '_').replace(':', '_');
    }

    /**
     * ファイルまたはディレクトリを中身ごと削除する
     *
     * @return 全て削除できたらtrue
     */
    public static boolean deleteFile(File dirOrFile) {
        // Children are deleted depth-first before the directory itself, which must be empty to be
        // removed.
        if (dirOrFile.isDirectory()) {
            String[] children = dirOrFile.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(dirOrFile, children[i]));
                // Stops at the first failure, and entries already deleted stay deleted.
                if (!success) {
                    return false;
                }
            }
        }
        return dirOrFile.delete();
    }

    /**
     * ストレージに書き込み可能か
     */
    public static boolean storageWriteable() {
        String state = Environment.getExternalStorageState();

        boolean result = false;
        // Media mounted read-only counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }


}
