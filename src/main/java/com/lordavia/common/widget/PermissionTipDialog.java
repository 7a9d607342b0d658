/*
 * Asks the user to grant a permission through a dialog that back presses and outside touches
 * cannot close. HTML strings fill the permission and description texts. OK opens this app's system
 * settings page and calls onConfirm without dismissing the dialog. Cancel dismisses it and then
 * calls onCancel.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

public class PermissionTipDialog extends Dialog implements View.OnClickListener {

    private TextView descText;
    private Button okButton;
    private Button cancelButton;
    private PermissionTipListener listener;

    public interface PermissionTipListener{
        void onConfirm();
        void onCancel();
    }

    public void setListener(PermissionTipListener listener) {
        this.listener = listener;
    }

    public PermissionTipDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public PermissionTipDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_permission_tip);
        TextView permissionText = findViewById(R.id.tip_request_permission);
        // The strings are parsed as HTML, and only the permission text gets LinkMovementMethod, so
        // only its links respond to taps.
        permissionText.setText(Html.fromHtml(getContext().getString(R.string.tip_request_permission)));
        descText = findViewById(R.id.desc_read_phone_state);
        descText.setText(Html.fromHtml(getContext().getString(R.string.desc_read_phone_state)));
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        okButton = findViewById(R.id.butOK);
        cancelButton = findViewById(R.id.butCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the default HTML description set in the constructor.
     */
    public void setDescription(CharSequence desc){
        descText.setText(desc);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.butOK){
            // The dialog is left showing, so it is still there when the user returns from
            // settings.
            openAppSettings();
            if(listener!=null){
                listener.onConfirm();
            }
        }else if(v.getId()==R.id.butCancel){
            dismiss();
            if(listener!=null)
            listener.onCancel();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Gingerbread the app details screen is opened with a package: URI; on Froyo and
        // earlier the settings activity is named directly with the package as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        getContext().startActivity(intent);
    }
}
