/*
 * A ListView that only adds a stored integer select mode, which is 0 until setSelectMode changes
 * it; the list itself never reads the mode.
 */
package com.renrerel.api11;

import android.content.Context;
import android.widget.ListView;

public class SelectableListView extends ListView{

    // mode of selection
    int selectMode = 0;

    /**
     * Constructor
     */
    public SelectableListView(Context context) {
        super(context);
    }

    public int getSelectMode(){
        return selectMode;
    }

    public void setSelectMode(int mode){
        selectMode = mode;
    }
}
