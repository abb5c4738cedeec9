// Small replacement for material-dialogs' MaterialDialog: a framework Dialog whose content (title,
// message, items or custom view, buttons) is built in code.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MaterialDialog extends Dialog {
    private final TextView titleView;
    private final TextView positiveButton;
    private final TextView negativeButton;

    /**
     * The layout is built here in code from AlertDialogWrapper.Builder, with fixed sizes (16dp
     * padding, 20sp bold title, 16sp message). The library's dialog instead takes a
     * MaterialDialog.Builder and builds from themed layout resources.
     */
    MaterialDialog(final AlertDialogWrapper.Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding / 2);

        titleView = new TextView(context);
        titleView.setText(builder.title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 0, 0, padding / 2);
        titleView.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        layout.addView(titleView);

        if (builder.message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(builder.message);
            messageView.setTextSize(16);
            layout.addView(messageView);
        }

        // The middle part takes what room is left, so the buttons stay on screen.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (builder.items != null) {
            ListView listView = new ListView(context);
            listView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, builder.items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (builder.itemsListener != null) {
                        builder.itemsListener.onClick(MaterialDialog.this, position);
                    }
                    dismiss();
                }
            });
            layout.addView(listView, fill);
        }
        if (builder.view != null) {
            layout.addView(builder.view, fill);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        negativeButton = addButton(buttons, builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        positiveButton = addButton(buttons, builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private TextView addButton(LinearLayout row, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(MaterialDialog.this, which);
                }
                dismiss();
            }
        });
        row.addView(button);
        return button;
    }

    public TextView getActionButton(DialogAction action) {
        return action == DialogAction.POSITIVE ? positiveButton : negativeButton;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
