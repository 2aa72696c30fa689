/*
 * Builds a dialog for remote-control use, with a title, a scrollable message and up to two text
 * buttons. The setters return this so calls can be chained. Button text and listeners are only
 * stored until show() applies them: a null text hides that button; otherwise the button is made
 * visible, given focus-driven colours and a click handler that calls its listener and then
 * dismisses. The positive button asks for focus so the D-pad starts there.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AppCompatDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;

public class TvAlertDialog extends AppCompatDialog implements View.OnFocusChangeListener {

    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private String positiveText;
    private String negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public TvAlertDialog(Context context) {
        super(context);
        // Every constructor calls initViews, so the view fields are set before any chained setter
        // touches them.
        initViews();
    }

    public TvAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    protected TvAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_tv_alert);
        positiveButton = findViewById(R.id.dialog_tv_alert_positive);
        negativeButton = findViewById(R.id.dialog_tv_alert_negative);
        titleView = findViewById(R.id.dialog_tv_alert_title);
        messageView = findViewById(R.id.dialog_tv_alert_message);
        // Lets a message longer than the view scroll inside it rather than being cut off.
        messageView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * With setCancelable(false), the back key and touches outside no longer dismiss the dialog;
     * only a button click does.
     */
    public TvAlertDialog disableCancel() {
        setCancelable(false);
        return this;
    }

    public TvAlertDialog setMessageRes(int resId) {
        messageView.setText(resId);
        return this;
    }

    public TvAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    /**
     * Only stored here. It takes effect on the next show(), so changing it while the dialog is
     * showing does not update the button.
     */
    public TvAlertDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public TvAlertDialog setMessageText(String text) {
        messageView.setText(text);
        return this;
    }

    /**
     * Like setPositiveButton, applied only in show(). Passing null text hides the button.
     */
    public TvAlertDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    /**
     * Registered only on the two buttons. A focused button gets the filled background with black
     * text. An unfocused one gets the reverse drawable with white text.
     */
    public void onFocusChange(View view, boolean focus) {
        switch (view.getId()) {
            case R.id.dialog_tv_alert_positive:
                positiveButton.setBackgroundResource(focus ? R.drawable.focus_round_rect : R.drawable.focus_round_rect_reverse);
                positiveButton.setTextColor(focus ? Color.BLACK : Color.WHITE);
                break;
            case R.id.dialog_tv_alert_negative:
                negativeButton.setBackgroundResource(focus ? R.drawable.focus_round_rect : R.drawable.focus_round_rect_reverse);
                negativeButton.setTextColor(focus ? Color.BLACK : Color.WHITE);
                break;
        }
    }

    public void show() {
        if (positiveText == null) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
            positiveButton.setOnFocusChangeListener(this);
            // Focus goes to the positive button only. When only the negative button is shown, no
            // explicit focus request is made.
            positiveButton.requestFocus();
            positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positiveListener != null) {
                        // The listener receives 0 as the button index whichever button is pressed.
                        positiveListener.onClick(TvAlertDialog.this, 0);
                    }
                    // The dialog closes after the listener runs, so a button set with a null
                    // listener still dismisses it.
                    dismiss();
                }
            });
        }
        if (negativeText == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            negativeButton.setOnFocusChangeListener(this);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(TvAlertDialog.this, 0);
                    }
                    dismiss();
                }
            });
        }
        // super.show() comes last so both buttons are set up before the dialog appears.
        super.show();
    }

}
