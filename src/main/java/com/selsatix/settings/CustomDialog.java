/*
 * Builds a dialog from a layout with a title, one text field and OK/Cancel buttons. Each button
 * closes the dialog and then hands the listener its id and the field's current text. The Cancel
 * button is hidden when the caller asks for none.
 */
package com.selsatix.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.talberix.jumptv.R;

/**
 * A titled dialog with a text field. OK hands on button id 1 with the text, Cancel id 2; both close
 * the dialog.
 */
public class CustomDialog extends Dialog {

    public interface OnCustomDialogListener {
        void onBtnClick(int nID, String strEditText);
    }

    private final String mStrTitle;
    private final boolean mbShowCancel;
    private final OnCustomDialogListener mListener;

    public CustomDialog(Context context, String strTitle, boolean bShowCancel, OnCustomDialogListener listener) {
        super(context);
        mStrTitle = strTitle;
        mbShowCancel = bShowCancel;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds the content, or the
        // window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout);
        ((TextView) findViewById(R.id.textTitle)).setText(mStrTitle);
        final EditText edit = findViewById(R.id.edit);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onBtnClick(1, edit.getText().toString());
            }
        });
        View btnCancel = findViewById(R.id.btn_cancel);
        // Hidden with GONE, the button takes no space and cannot be clicked, so id 2 is then never
        // reported.
        btnCancel.setVisibility(mbShowCancel ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The text goes with id 2 as well, so listeners tell OK from Cancel only by the
                // id.
                mListener.onBtnClick(2, edit.getText().toString());
            }
        });
    }
}
