/*
 * Hides cancel through setSingleButton, so the confirm button labelled ok is the only way out;
 * with no listener, a tap just dismisses it.
 */
package com.app.ew002.views;

import android.content.Context;

import com.huawei.cmh1c.oversea.R;

/** Asks the user to scan again; its one button dismisses it. */
public class RescanDialog extends HintDialog {
    public RescanDialog(Context context) {
        super(context);
        setContent(context.getString(R.string.rescan_hint), context.getString(R.string.ok), null);
        setSingleButton();
    }
}
