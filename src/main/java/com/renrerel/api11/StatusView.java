package com.renrerel.api11;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrerel.api11.util.Dip;
import com.renrerel.api11.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import twitter4j.Status;
import twitter4j.User;

/**
 * Builds the timeline rows: icon, name line, text and information line. The display settings are
 * read into fields by initializeSetting(), so a changed preference shows once the screen calls it
 * again. Used on the main thread only.
 */
public class StatusView {
    private static final int FP = -1;
    private static final int WC = -2;

    private static final int PRESSED = Color.rgb(0x33, 0xb5, 0xe5);

    private Context context;
    private Icon icon;
    private boolean showDay = false;
    /**
     * Null until setMyName; no row is told apart as a reply before that.
     */
    private String myName;

    private float fontSize;
    private boolean singleLine;
    private int theme;
    private int nameFormat;
    private int dateFormat;

    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd ");
    private SimpleDateFormat secondFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat minuteFormat = new SimpleDateFormat("HH:mm");

    public StatusView(Context c, Icon i) {
        this.context = c;
        this.icon = i;
        initializeSetting();
    }

    /**
     * Reads the display settings again.
     */
    public void initializeSetting() {
        fontSize = Setting.getFontSize();
        singleLine = Setting.singleLineMode();
        theme = Setting.getTheme();
        nameFormat = Setting.getNameFormat();
        dateFormat = Setting.getDate();
    }

    /**
     * @param b true puts the day before the time
     */
    public void setShowDay(boolean b) {
        this.showDay = b;
    }

    /**
     * @param name screen name whose replies get their own colour
     */
    public void setMyName(String name) {
        this.myName = name;
    }

    /**
     * Builds a row, or refills convertView when it is a row built here.
     *
     * @param convertView row to reuse, or null
     * @param status      the status to show
     * @param parity      1 shades the row a little
     * @param isNew       true gives the "new" colour
     * @return the row
     */
    public View get(View convertView, Status status, int parity, boolean isNew) {
        if (convertView == null || !(convertView.getTag() instanceof TimelineViewHolder)) {
            convertView = create();
        }
        TimelineViewHolder holder = (TimelineViewHolder) convertView.getTag();

        // A retweet shows the original: its author, icon, text and time.
        Status shown = status.isRetweet() ? status.getRetweetedStatus() : status;
        User user = shown.getUser();

        Bitmap bitmap = icon.get(user.getProfileImageURL().toString());
        holder.icon = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        holder.image.setImageDrawable(holder.icon);
        holder.layoutParams.width = Dip.getInt(48);
        holder.layoutParams.height = Dip.getInt(48);
        holder.layoutParams.rightMargin = Dip.getInt(6);
        holder.image.setLayoutParams(holder.layoutParams);

        switch (nameFormat) {
            case Setting.FULL_AND_SCREEN_NAME:
                holder.name.setText(user.getName() + " / " + user.getScreenName());
                holder.name.setVisibility(View.VISIBLE);
                break;
            case Setting.SCREEN_NAME:
                holder.name.setText(user.getScreenName());
                holder.name.setVisibility(View.VISIBLE);
                break;
            case Setting.NONE:
                holder.name.setVisibility(View.GONE);
                break;
            default:
                holder.name.setText(user.getScreenName() + " / " + user.getName());
                holder.name.setVisibility(View.VISIBLE);
                break;
        }

        holder.content.setText(shown.getText());
        holder.content.setSingleLine(singleLine);
        holder.content.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);

        StringBuilder information = new StringBuilder();
        if (StatusList.isFavorited(shown.getId())) information.append("★ ");
        information.append(time(shown.getCreatedAt()));
        information.append("  via ").append(Util.removeTag(shown.getSource()));
        if (status.isRetweet()) {
            information.append("  RT by @").append(status.getUser().getScreenName());
        }
        holder.information.setText(information.toString());

        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dip.getFloat(fontSize));
        holder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dip.getFloat(fontSize));
        holder.information.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dip.getFloat(fontSize * 0.85f));

        // Colours: a reply to me wins over new, and new over the parity shade.
        boolean white = theme == Setting.WHITE;
        boolean reply = myName != null && Util.isReply(shown.getText(), myName);
        int background;
        if (reply) {
            background = white ? Color.rgb(0xff, 0xe6, 0xe6) : Color.rgb(0x40, 0x12, 0x12);
        } else if (isNew) {
            background = white ? Color.rgb(0xe0, 0xf0, 0xff) : Color.rgb(0x00, 0x23, 0x37);
        } else if (parity == 1) {
            background = white ? Color.rgb(0xf2, 0xf2, 0xf2) : Color.rgb(0x1a, 0x1a, 0x1a);
        } else {
            background = white ? Color.WHITE : Color.BLACK;
        }
        holder.name.setTextColor(white ? Color.rgb(0x00, 0x66, 0x99) : Color.rgb(0x66, 0xbb, 0xee));
        holder.content.setTextColor(white ? Color.rgb(0x22, 0x22, 0x22) : Color.rgb(0xee, 0xee, 0xee));
        holder.information.setTextColor(Color.rgb(0x88, 0x88, 0x88));

        // The row is opaque, so it shows the pressed state itself.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PRESSED));
        drawable.addState(new int[]{}, new ColorDrawable(background));
        convertView.setBackgroundDrawable(drawable);
        convertView.setPadding(Dip.getInt(6), Dip.getInt(6), Dip.getInt(6), Dip.getInt(6));

        return convertView;
    }

    /**
     * A new row: the icon beside a column of name, text and information.
     */
    private View create() {
        TimelineViewHolder holder = new TimelineViewHolder();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        holder.image = new ImageView(context);
        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.layoutParams = new LinearLayout.LayoutParams(Dip.getInt(48), Dip.getInt(48));
        row.addView(holder.image, holder.layoutParams);

        holder.text = new LinearLayout(context);
        holder.text.setOrientation(LinearLayout.VERTICAL);
        row.addView(holder.text, new LinearLayout.LayoutParams(FP, WC));

        holder.name = new TextView(context);
        holder.name.setSingleLine(true);
        holder.name.setEllipsize(TextUtils.TruncateAt.END);
        holder.text.addView(holder.name, new LinearLayout.LayoutParams(FP, WC));

        holder.content = new TextView(context);
        holder.text.addView(holder.content, new LinearLayout.LayoutParams(FP, WC));

        holder.information = new TextView(context);
        holder.information.setSingleLine(true);
        holder.information.setEllipsize(TextUtils.TruncateAt.END);
        holder.text.addView(holder.information, new LinearLayout.LayoutParams(FP, WC));

        row.setTag(holder);
        return row;
    }

    /**
     * The time by the "date" setting: 0 "HH:mm:ss", 1 "HH:mm", 2 (and any other value) relative,
     * such as "5分前". With showDay the day comes first.
     */
    private String time(Date date) {
        String time;
        if (dateFormat == 0) {
            time = secondFormat.format(date);
        } else if (dateFormat == 1) {
            time = minuteFormat.format(date);
        } else {
            long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
            if (seconds < 60) {
                time = seconds + "秒前";
            } else if (seconds < 60 * 60) {
                time = seconds / 60 + "分前";
            } else if (seconds < 60 * 60 * 24) {
                time = seconds / (60 * 60) + "時間前";
            } else {
                time = seconds / (60 * 60 * 24) + "日前";
            }
        }
        return showDay ? dayFormat.format(date) + time : time;
    }
}
