/*
 * Checks that each DialogUtil show call puts up a dialog and that removeDialog closes it, whether
 * it is given the activity, a context or a view inside the dialog. Every step reads the dialog it
 * just opened through ShadowDialog.getLatestDialog, so each show must be followed at once by its
 * own lookup. One listener collects both alert dialogs' button clicks into a single list, so the
 * order of the clicks is part of what is checked. The progress dialog is shown first, with the
 * activity, before any dialog is built from a plain context.
 */
package cn.lanroren.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

	@Test
	public void dialogsAndPanelsShowAndGo() {
		// setup() takes the activity through create, start and resume, so it is ready to host
		// dialogs before the first show call.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DialogUtil.showProgressDialog(activity, android.R.drawable.ic_popup_sync, "加载中...");
		// getLatestDialog returns only the most recently shown dialog, so it has to be read before
		// the next show call replaces it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		DialogUtil.removeDialog(activity);
		assertFalse(progress.isShowing());

		// The 5-argument alert has both buttons; OK closes it and answers the listener.
		final List<String> clicks = new ArrayList<String>();
		AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
			@Override
			public void onPositiveClick() {
				clicks.add("ok");
			}

			@Override
			public void onNegativeClick() {
				clicks.add("cancel");
			}
		};
		DialogUtil.showAlertDialog(activity, android.R.drawable.ic_dialog_info, "提示", "是否确定？", listener);
		// Runs the work posted to the main looper, so the alert exists before it is looked up and
		// its buttons are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancel is clicked on this first alert and OK on the next one, which gives the list its
		// "cancel", "ok" order.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		// (cancelable, OK, no Cancel), as the web alerts ask.
		DialogUtil.showAlertDialog(activity, android.R.drawable.ic_dialog_info, "错误", "网页", true, true, false, listener);
		shadowOf(Looper.getMainLooper()).idle();
		alert = (AlertDialog) ShadowDialog.getLatestDialog();
		// The hidden Cancel button is still returned by getButton, but its visibility is GONE.
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each click adds one entry in the order it happened, so a missing, repeated or reordered
		// callback makes this fail.
		assertEquals(Arrays.asList("cancel", "ok"), clicks);

		// Content made from the base context, as PersonalInfoAty makes it: removed by that context.
		Context base = activity.getBaseContext();
		// The content is built on the activity's base context rather than on the activity, and
		// removal below is keyed on that same context.
		LinearLayout input = new LinearLayout(base);
		DialogUtil.showDialog(input);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		DialogUtil.removeDialog(input.getContext());
		assertFalse(dialog.isShowing());

		// A bottom panel, removed through a button inside it.
		LinearLayout panel = new LinearLayout(base);
		Button ok = new Button(base);
		panel.addView(ok);
		DialogUtil.showFragment(panel);
		Dialog bottom = ShadowDialog.getLatestDialog();
		assertTrue(bottom.isShowing());
		// showFragment anchors the panel's window to the bottom edge.
		assertEquals(Gravity.BOTTOM, bottom.getWindow().getAttributes().gravity);
		// Removing through a child view closes the panel that the view sits in.
		DialogUtil.removeDialog(ok);
		assertFalse(bottom.isShowing());
	}
}
