/*
 * Drives the activity the way the game's scripts do, with the unpaid stub store and a fixed device
 * id and line number. Robolectric's log is streamed to standard output, so messages sent to the
 * game print alongside each printed answer. The purchase of beat1 is therefore canceled. Unlike
 * the tests, it waits for the toast and the dialog without a limit and asserts nothing.
 */
package com.welmevex.rtapdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// Plays the game's scripts: the calls they make to the activity, each answer printed (run: mvn -q test -Dtest=UnityHostExample).
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Streams log lines, including the UnityPlayer stub's messages to the game, to standard
		// output as they are written.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setLine1Number("01012345678");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
		RtapDroidActivity activity = Robolectric.buildActivity(RtapDroidActivity.class).create().start().resume().get();

		activity.init();
		// Runs the inventory query posted by init before the purchase starts.
		shadowOf(Looper.getMainLooper()).idle();
		// The unpaid stub cancels this, so a cancel message for beat1 is printed.
		activity.playPurchaseItem("beat1");
		activity.playPurchasedItemCheck();
		// Runs the query posted by playPurchasedItemCheck.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("getActivityName: " + activity.getActivityName());
		System.out.println("getDeviceId_2: " + activity.getDeviceId_2());
		System.out.println("getMdn: " + activity.getMdn());
		activity.openURL("https://example.com/");
		System.out.println("openURL started: " + shadowOf(activity).getNextStartedActivity());
		activity.openToast("Hello from the game");
		while (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(50);
		System.out.println("openToast shown: " + ShadowToast.getTextOfLatestToast());
		activity.openDialog("Quit", "Leave the game?", "OK", "Cancel");
		while (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) Thread.sleep(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("openDialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		// Clicking OK sends the ok answer to the game, which the log prints, and the loop below
		// waits for the dialog to close.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (dialog.isShowing()) Thread.sleep(50);
	}
}
