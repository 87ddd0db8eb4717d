/*
 * Hint dialog with its rescan control shown, whose message and two buttons are filled in from a
 * headset version number.
 */
package com.app.ew002.views;

import android.content.Context;

import earphone.upgrade.core.model.HeadsetInfo;

import com.huawei.cmh1c.oversea.R;

/** Offers the upgrade for the installed version. */
public class UpgradeDialog extends HintDialog {
    public UpgradeDialog(Context context) {
        super(context);
        setRescanVisible();
    }

    public void setVersion(int version) {
        Context context = getContext();
        // The int is converted to a version name before it is inserted into the hint string.
        setContent(context.getString(R.string.upgrade_hint, HeadsetInfo.toVersionName(version)),
                context.getString(R.string.upgrade), context.getString(R.string.cancel));
    }
}
