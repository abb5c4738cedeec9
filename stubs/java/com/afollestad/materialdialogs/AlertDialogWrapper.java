// Small replacement for material-dialogs' AlertDialogWrapper: collects the dialog's parts and
// builds a MaterialDialog from them.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogWrapper {

    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence message;
        CharSequence[] items;
        DialogInterface.OnClickListener itemsListener;
        View view;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setItems(int itemsRes, DialogInterface.OnClickListener listener) {
            items = context.getResources().getTextArray(itemsRes);
            itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * This hands the builder itself to MaterialDialog, whereas the library's wrapper fills a
         * MaterialDialog.Builder and builds from that.
         */
        public Dialog create() {
            return new MaterialDialog(this);
        }

        public Dialog show() {
            Dialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
