/*
 * Edit text that tells a registered listener when the back key is released before the soft
 * keyboard handles it, so the caller can react to the keyboard closing.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class AtHomeEditText extends EditText {
    private OnKeyboardCloseListener onKeyboardCloseListener;

    public AtHomeEditText(Context context) {
        super(context);
    }

    public AtHomeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnKeyboardCloseListener {
        void onKeyboardClose();
    }

    public void setOnKeyboardCloseListener(OnKeyboardCloseListener onKeyboardCloseListener) {
        this.onKeyboardCloseListener = onKeyboardCloseListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // onKeyPreIme sees the key before the input method does, and only the release is reported,
        // so one press gives one callback. The super result is still returned, so back keeps
        // closing the keyboard.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onKeyboardCloseListener != null) {
            onKeyboardCloseListener.onKeyboardClose();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
