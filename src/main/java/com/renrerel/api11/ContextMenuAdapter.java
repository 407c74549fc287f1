/*
 * Supplies the rows of a list of option strings: each row is one TextView that gets its text size,
 * padding, theme colours and pressed highlight when it is first made. Rows are recycled, so only
 * the text is set again for a reused row. getItemId looks up the command number stored for the
 * row's position, so a click handler receives the command through the id.
 */
package com.renrerel.api11;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrerel.api11.util.Dip;

import java.util.List;

/**
 * Rows of OptionMenu: one text row per option, coloured by the theme. The table ties each row
 * position to its command number, which serves as the row id.
 */
public class ContextMenuAdapter extends BaseAdapter {
    /**
     * -1 and -2 are the values of the platform's LayoutParams MATCH_PARENT and WRAP_CONTENT, so
     * rows span the list's width and fit their text's height.
     */
    private static final int FP = -1;
    private static final int WC = -2;

    private Context context;
    private List<String> options;
    private SparseArray<Integer> commands;

    public ContextMenuAdapter(Context c, List<String> options, SparseArray<Integer> commands) {
        this.context = c;
        this.options = options;
        this.commands = commands;
    }

    public int getCount() {
        return options.size();
    }

    public Object getItem(int position) {
        return options.get(position);
    }

    public long getItemId(int position) {
        // Every position needs an entry in commands: a missing key returns null, and unboxing it
        // to long throws.
        return commands.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(FP, WC));
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dip.getFloat(16));
            int background;
            if (Setting.getTheme() == Setting.WHITE) {
                background = Color.WHITE;
                row.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            } else {
                background = Color.BLACK;
                row.setTextColor(Color.rgb(0xee, 0xee, 0xee));
            }
            // The row is opaque, so it shows the pressed state itself.
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the pressed entry must
            // come before the empty set, which matches every state.
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0x33, 0xb5, 0xe5)));
            drawable.addState(new int[]{}, new ColorDrawable(background));
            row.setBackgroundDrawable(drawable);
            row.setPadding(Dip.getInt(12), Dip.getInt(12), Dip.getInt(12), Dip.getInt(12));
        }
        row.setText(options.get(position));
        return row;
    }
}
