package com.torlanex.android.ui.other;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The switch row used in cell lists; it is a {@link SwitchTextItem} under the name its screens use.
 */
public class SwitchTextCellItem extends SwitchTextItem {

    public SwitchTextCellItem(Context context) {
        super(context);
    }

    public SwitchTextCellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
