/*
 * Shows a password prompt whose OK button opens a second dialog with the stop's secure notes. OK
 * starts disabled once the dialog is shown. The text watcher enables it only while the typed text
 * equals the profile's VID value. Pressing OK displays the text kept in secureNotes.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

public class StopUtil {
    public Activity activity;
    public Button btnOK;
    public String secureNotes;
    public TextView lEdit1;
    public TextView mEdit1;
    public TextView mEdit2;

    public synchronized void viewSecureNotes(Activity activity, String secureNotes) {
        this.activity = activity;
        this.secureNotes = secureNotes;
        View view = activity.getLayoutInflater().inflate(R.layout.keyin_2edit, null);
        this.lEdit1 = (TextView)view.findViewById(R.id.ledit1);
        this.mEdit1 = (TextView)view.findViewById(R.id.edit1);
        this.lEdit1.setText(R.string.stop_securenotes_pwd);
        // A text password type, so the entry is masked.
        this.mEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.mEdit1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            // OK is enabled only when the entry matches the profile's VID
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                StopUtil.this.btnOK.setEnabled(text.equals(M4Profile.getData("VID")));
            }
        });
        TextView label2 = (TextView)view.findViewById(R.id.ledit2);
        TextView edit2 = (TextView)view.findViewById(R.id.edit2);
        // GONE hides the unused second field.
        label2.setVisibility(View.GONE);
        edit2.setVisibility(View.GONE);
        AlertDialog dialog = (new AlertDialog.Builder(this.activity)).setTitle(R.string.stop_securenotes_View).setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                StopUtil.this.popSecureNotes();
            }
        }).show();
        // The button exists only after show(), and the watcher reads btnOK whenever the text
        // changes.
        this.btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        this.btnOK.setEnabled(false);
    }

    /**
     * Displays the notes stored by viewSecureNotes, with a single OK button.
     */
    private synchronized void popSecureNotes() {
        (new AlertDialog.Builder(this.activity)).setTitle(R.string.stop_securenotes_title).setMessage(this.secureNotes).setPositiveButton(R.string.btn_ok, null).show();
    }
}
