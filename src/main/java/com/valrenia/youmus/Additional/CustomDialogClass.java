/*
 * Dialog that shows a text given at construction: the constructor only stores it, and onCreate
 * inflates the layout, puts the text in its view and wires the close button to dismiss.
 */
package com.valrenia.youmus.Additional;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrenia.youmus.R;

/**
 * Small dialog that shows a musician's "about me" text with a button that closes it.
 */
public class CustomDialogClass extends Dialog {

    private final String text;

    public CustomDialogClass(Activity activity, String text) {
        super(activity);
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        ((TextView) findViewById(R.id.dialogText)).setText(text);
        findViewById(R.id.dialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
