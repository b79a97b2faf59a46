/*
 * Shows a note dialog whose Save button passes the body text to an AddNoteListener and closes,
 * while Cancel just closes. The views are bound in initialize during construction, so setNote can
 * fill the body as soon as the dialog exists.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.AddNoteListener;

public class NoteDialog extends Dialog implements View.OnClickListener{

    Button btn_Save, btn_cancel;
    EditText et_note_title;
    EditText et_note_body;
    AddNoteListener noteListener;

    public NoteDialog(Context context, AddNoteListener noteListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.note_dialog);

        this.noteListener = noteListener;

        initialize();
    }

    private void initialize() {
        btn_Save = (Button) findViewById(R.id.btn_save);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        et_note_body = (EditText) findViewById(R.id.et_note_body);

        btn_Save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_save:
                // With no listener, Save does nothing and the dialog stays open. The title
                // argument is always an empty string; only the body text is passed.
                if(noteListener != null &&  validate()) {
                    noteListener.onSaveBtnClicked("", et_note_body.getText().toString());
                    dismiss();
                }
                break;
        }
    }

    private boolean validate() {
        return true;
    }

    /**
     * Replaces whatever text is already in the body field.
     */
    public void setNote(String note) {

        if(et_note_body != null) {
            et_note_body.setText(note);
        }
    }
}
