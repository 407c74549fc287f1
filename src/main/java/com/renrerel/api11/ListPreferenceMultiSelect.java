package com.renrerel.api11;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog ticks several entries. The ticked entry values are stored in one
 * string, in the order of the entries, joined by SEPARATOR; parseStoredValue splits it again.
 */
public class ListPreferenceMultiSelect extends ListPreference {
    /**
     * The values are "0".."10", so a plain comma never occurs inside one.
     */
    private static final String SEPARATOR = ",";

    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // super is not called: ListPreference would set single-choice items and drop the OK button.
        CharSequence[] values = getEntryValues();
        checked = new boolean[values.length];
        String[] stored = parseStoredValue(getValue());
        if (stored != null) {
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < stored.length; j++) {
                    if (values[i].toString().equals(stored[j])) checked[i] = true;
                }
            }
        }
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || checked == null) return;
        CharSequence[] values = getEntryValues();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (checked[i]) {
                if (value.length() != 0) value.append(SEPARATOR);
                value.append(values[i]);
            }
        }
        String result = value.toString();
        if (callChangeListener(result)) {
            // setValue persists the string.
            setValue(result);
        }
    }

    /**
     * Splits a stored value into the ticked entry values.
     *
     * @param value the stored string
     * @return the values in stored order, or null for a null or empty value
     */
    public static String[] parseStoredValue(String value) {
        if (value == null || value.equals("")) return null;
        return value.split(SEPARATOR);
    }
}
