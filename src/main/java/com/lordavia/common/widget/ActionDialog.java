/*
 * A one-button dialog whose views are set up in the constructor, so setTitle and setButton work
 * any time after creation. setTitle is overridden to write into the layout's own title view
 * instead of the window title.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/**
 * A title and one button; a click on the button dismisses the dialog, then calls its listener.
 */
public class ActionDialog extends Dialog {
    private TextView titleText;
    private Button actionButton;

    public ActionDialog(Context context) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.dialog_action);
        titleText = findViewById(R.id.tvTitle);
        actionButton = findViewById(R.id.btnAction);
    }

    @Override
    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    /**
     * listener must be non-null, because the click calls it after dismiss() without a check.
     */
    public void setButton(int textRes, final View.OnClickListener listener) {
        actionButton.setText(textRes);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onClick(view);
            }
        });
    }
}
