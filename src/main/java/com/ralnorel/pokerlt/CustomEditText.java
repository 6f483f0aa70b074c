/*
 * Provides an EditText whose keyboard connection reports each soft-keyboard backspace to OFCLib's
 * shared view as the text-field input "backspace". The key event still reaches the field, so
 * editing works as usual. The wrapper is mutable, and it wraps the connection the base EditText
 * builds.
 */
package com.ralnorel.pokerlt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public CustomEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Only sendKeyEvent is overridden, so every other keyboard call goes through to the base
        // connection unchanged.
        return new CustomInputConnection(super.onCreateInputConnection(editorInfo), true);
    }

    private class CustomInputConnection extends InputConnectionWrapper {
        public CustomInputConnection(InputConnection inputConnection, boolean mutable) {
            super(inputConnection, mutable);
        }

        /**
         * Only ACTION_DOWN of KEYCODE_DEL is reported, so each backspace press is reported once,
         * not again on release. The event is still passed on, so the field edits as usual.
         */
        public boolean sendKeyEvent(KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        // OFCLib.mView is used without a null check, so it must be set before a
                        // delete key arrives.
                        OFCLib.mView.onTextFieldInput("backspace");
                        break;
                }
            }
            return super.sendKeyEvent(keyEvent);
        }
    }
}
