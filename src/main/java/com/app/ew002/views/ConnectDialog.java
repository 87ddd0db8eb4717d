/*
 * Makes the confirm button visible beside cancel. In the scan screen's flow, confirm leads to the
 * upgrade screen and cancel closes that screen, as the tests check.
 */
package com.app.ew002.views;

import android.content.Context;

import com.huawei.cmh1c.oversea.R;

/** Asks to connect to the earbuds before the upgrade screen opens. */
public class ConnectDialog extends HintDialog {
    public ConnectDialog(Context context) {
        super(context);
        setContent(context.getString(R.string.connect_hint), context.getString(R.string.connect),
                context.getString(R.string.cancel));
        setRescanVisible();
    }
}
