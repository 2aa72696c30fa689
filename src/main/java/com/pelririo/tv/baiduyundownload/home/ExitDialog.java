/*
 * Shows a two-button exit prompt driven by remote-control focus. Every constructor inflates the
 * dialog layout and wires both buttons. The exit button calls the ExitListener, and the return
 * button dismisses the dialog. Moving focus between the buttons swaps their backgrounds between a
 * highlighted and a reversed rounded rectangle.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;

public class ExitDialog extends AppCompatDialog implements View.OnFocusChangeListener {

  public interface ExitListener {
    void onExit();
  }

  private TextView exitView;
  private TextView returnView;

  /**
   * May stay null; the exit click then does nothing.
   */
  private ExitListener listener;

  public ExitDialog(Context context) {
    super(context);
    setupViews();
  }

  public ExitDialog(Context context, int themeResId) {
    super(context, themeResId);
    setupViews();
  }

  protected ExitDialog(Context context, boolean cancelable,
      OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    setupViews();
  }

  private void setupViews() {
    setContentView(R.layout.dialog_exit);
    exitView = findViewById(R.id.dialog_exit_exit);
    returnView = findViewById(R.id.dialog_exit_return);
    exitView.setOnFocusChangeListener(this);
    returnView.setOnFocusChangeListener(this);
    exitView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The dialog is not dismissed here; what happens on exit is left entirely to the listener.
        if (listener != null) listener.onExit();
      }
    });
    returnView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
  }

  /**
   * Returns the dialog itself, so it can be created, given a listener and shown in one expression.
   */
  public ExitDialog setListener(ExitListener listener) {
    this.listener = listener;
    return this;
  }

  @Override public void onFocusChange(View v, boolean hasFocus) {
    // Both buttons share this listener, and the view id decides which background changes; focus
    // gained shows the highlighted drawable, and focus lost shows the reversed one.
    switch (v.getId()){
      case R.id.dialog_exit_exit:
        exitView.setBackgroundResource(hasFocus?R.drawable.focus_blue_round_rect:R
            .drawable.focus_blue_round_rect_reverse);
        break;
      case R.id.dialog_exit_return:
        returnView.setBackgroundResource(hasFocus?R.drawable.focus_blue_round_rect:R
            .drawable.focus_blue_round_rect_reverse);
        break;
      default:
        break;
    }
  }
}
