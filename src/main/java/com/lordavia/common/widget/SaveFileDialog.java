/*
 * Asks for a file name, a format (wav or mp3) and a fade in/out choice. OK joins the name and the
 * chosen format label into a file name and passes it to the listener together with the checkbox
 * state. An empty name shows a toast and keeps the dialog open. When no name is given, a default
 * is built from the app name and the current time.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.core.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SaveFileDialog extends Dialog {

    private int selectedType;

    public interface SaveFileListener {
        void onSave(String path, boolean addFadeInOut);
        void onCancel();
    }

    private EditText fileNameEdit;
    private Spinner typeSpinner;
    private ArrayList<String> typeNames;
    private SaveFileListener listener;
    private CheckBox fadeInOutCheckBox;

    public SaveFileDialog(Context context, Resources res, String name) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.file_save);
        fadeInOutCheckBox = findViewById(R.id.rbFadeInOut);
        fadeInOutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.log("checke:" + isChecked);
            }
        });
        // The default name is the app name, an underscore, and the current time as
        // hyphen-separated fields. Locale.US keeps the digits ASCII.
        if (TextUtils.isEmpty(name)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            Date date = new Date();
            name = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + formatter.format(date);
        }
        fileNameEdit = findViewById(R.id.filename);
        fileNameEdit.setText(name);
        typeNames = new ArrayList<>();
        // Index 0 is wav and index 1 is mp3. The labels are appended verbatim after a dot in the
        // OK handler, so their text becomes the file extension.
        typeNames.add(res.getString(R.string.wav));
        typeNames.add(res.getString(R.string.mp3));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(context, R.layout.audio_type_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        typeSpinner = findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(0);
        selectedType = 0;
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //空实现
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //空实现
            }
        });

        Button okButton = findViewById(R.id.butOK);
        okButton.setOnClickListener(okClickListener);
        Button cancelButton = findViewById(R.id.butCancel);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    public void setSaveFileListener(SaveFileListener l) {
        listener = l;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the OK button.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String fileName = fileNameEdit.getText().toString();
            if (!TextUtils.isEmpty(fileName)) {
                // With no listener set the dialog still closes, but nothing is saved.
                if (listener != null)
                    listener.onSave(fileName + "." + typeNames.get(typeSpinner.getSelectedItemPosition()), fadeInOutCheckBox.isChecked());
                dismiss();
            } else {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * setSaveFileListener must be called before Cancel can be tapped, since onCancel is called
     * directly.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onCancel();
            dismiss();
        }
    };

}
