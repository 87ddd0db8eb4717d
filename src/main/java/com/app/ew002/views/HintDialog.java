/*
 * Builds the dialog from dialog_hint and sends both buttons through one onClick, which tells them
 * apart by identity. Subclasses fill the texts through setContent and choose the buttons in their
 * constructors. The listener may be set at any time before a click.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.cmh1c.oversea.R;

/**
 * A message with a confirm and a cancel button. Only cancel shows until setRescanVisible or
 * setSingleButton. Each button dismisses the dialog, then tells the listener.
 */
public class HintDialog extends Dialog implements View.OnClickListener {
    public interface Listener {
        void onConfirm();

        void cancel();
    }

    private final TextView contentText;
    private final Button confirmButton;
    private final Button cancelButton;
    private Listener listener;

    public HintDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hint);
        contentText = findViewById(R.id.hint_content);
        confirmButton = findViewById(R.id.hint_confirm);
        cancelButton = findViewById(R.id.hint_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setContent(String content, String confirmText, String cancelText) {
        contentText.setText(content);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
    }

    /**
     * Leaves the cancel button as it is, so both buttons show.
     */
    public void setRescanVisible() {
        confirmButton.setVisibility(View.VISIBLE);
    }

    public void setSingleButton() {
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first lets the listener open the next dialog, which then becomes the latest
        // showing one.
        dismiss();
        if (listener == null) {
            return;
        }
        if (v == confirmButton) {
            listener.onConfirm();
        } else {
            listener.cancel();
        }
    }
}
