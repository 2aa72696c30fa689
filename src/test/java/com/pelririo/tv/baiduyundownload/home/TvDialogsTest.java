/*
 * Checks how TvAlertDialog and ExitDialog look and behave on a TV. setUp leaves touch mode so that
 * focus applies. Each test shows a dialog, lets the main looper settle, then moves focus between
 * the dialog's two buttons. assertLook compares a button's background by drawable constant state,
 * and also checks its text colour. The focused button must show the focus drawable and the other
 * button its reverse form. The alert test also checks that a click calls the listener while the
 * dialog is still showing and then dismisses it.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelririo.tv.baiduyundownload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvDialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV: D-pad focus shows
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void assertLook(TextView button, int background, int textColor) {
        // Drawables loaded from the same resource share one ConstantState, so identical states
        // show which resource the background came from.
        assertTrue(button.getBackground().getConstantState() == activity.getDrawable(background).getConstantState());
        assertEquals(textColor, button.getCurrentTextColor());
    }

    /** Shows the dialog and lets its window settle (its first layout leaves touch mode). */
    private static void show(Dialog dialog) {
        dialog.show();
        // Idling runs the posted layout and focus work, so the later findViewById and requestFocus
        // calls act on a laid-out window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tvAlertDialogButtonsListenersAndFocus() {
        final List<String> calls = new ArrayList<>();
        final TvAlertDialog dialog = new TvAlertDialog(activity).setTitleText("标题").setMessageText("内容")
                .setPositiveButton("确定", (d, which) -> calls.add("positive"))
                .setNegativeButton("取消", (d, which) -> calls.add("negative, showing " + ((Dialog) d).isShowing()));
        show(dialog);
        TextView positive = dialog.findViewById(R.id.dialog_tv_alert_positive);
        TextView negative = dialog.findViewById(R.id.dialog_tv_alert_negative);
        assertEquals("确定", positive.getText().toString());
        assertEquals("取消", negative.getText().toString());
        positive.requestFocus();
        assertLook(positive, R.drawable.focus_round_rect, Color.BLACK);

        negative.requestFocus();
        assertLook(negative, R.drawable.focus_round_rect, Color.BLACK);
        // Losing focus switches the positive button to the reverse drawable with white text.
        assertLook(positive, R.drawable.focus_round_rect_reverse, Color.WHITE);
        negative.performClick();
        // The negative listener records isShowing when it is called, so "true" shows the listener
        // runs before the dismissal checked next.
        assertEquals("[negative, showing true]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitDialogButtonsFollowTheFocus() {
        ExitDialog dialog = new ExitDialog(activity);
        show(dialog);
        TextView exit = dialog.findViewById(R.id.dialog_exit_exit);
        TextView back = dialog.findViewById(R.id.dialog_exit_return);

        exit.requestFocus();
        assertLook(exit, R.drawable.focus_blue_round_rect, Color.WHITE);
        back.requestFocus();
        assertLook(back, R.drawable.focus_blue_round_rect, Color.WHITE);
        // Unlike the alert dialog, the exit dialog keeps white text in both states; only the
        // background follows the focus.
        assertLook(exit, R.drawable.focus_blue_round_rect_reverse, Color.WHITE);
    }
}
