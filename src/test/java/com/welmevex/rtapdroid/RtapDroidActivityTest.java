/*
 * Robolectric tests of RtapDroidActivity's game-facing methods. Each test starts with
 * READ_PHONE_STATE granted, the unpaid stub store bound, and a fully set-up activity. Messages to
 * the game are read back from the log that the UnityPlayer stub writes. Billing tests call init,
 * then idle the main looper so the posted inventory query runs before they assert. Toast and
 * dialog tests poll up to 100 times at 50 ms, because those results appear asynchronously.
 */
package com.welmevex.rtapdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.common.CryptoManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RtapDroidActivityTest {
	Application app;
	TelephonyManager telephony;
	ActivityController<RtapDroidActivity> controller;
	RtapDroidActivity activity;

	// Set to paid among the tests alone: owns beat1 and sells anything, under signatures that the test makes up.
	static class PaidStore extends InAppBillingService {
		/**
		 * Counts getPurchases calls: init makes one, and playPurchasedItemCheck makes the second
		 * that playPurchasedItemCheckAsksStoreAgain expects.
		 */
		int purchaseQueries;

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			purchaseQueries++;
			// Starts from the unpaid stub's bundle (RESPONSE_CODE 0, empty lists), then appends
			// one data entry and one signature at the same index.
			Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
			owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"beat1\"}");
			// A made-up value that does not verify against the app's key, so beat1 never reaches
			// the inventory.
			owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("bWFkZSB1cA==");
			return owned;
		}

		/**
		 * No RESPONSE_CODE is put, and a missing int reads as 0, so IabHelper treats the answer as
		 * OK and starts this intent.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The unpaid stub is the default; a test that needs PaidStore calls setStore again before
		// activity.init.
		setStore(new InAppBillingService());
		controller = Robolectric.buildActivity(RtapDroidActivity.class).setup();
		activity = controller.get();
	}

	void setStore(InAppBillingService store) {
		// Robolectric hands this binder to a bindService call for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	// What the game received, as "gameObject/method/message".
	static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		// The UnityPlayer stub logs each message under its TAG, so this list holds every message
		// in the order it was sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}

	static void idle() {
		// Runs pending main-looper tasks, such as the inventory query that queryInventoryAsync
		// posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openURLStartsViewIntent() {
		assertEquals("RtapDroidActivity", activity.getActivityName());
		activity.openURL("https://example.com/a");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/a"), intent.getData());
	}

	@Test
	public void openToastShowsText() throws Exception {
		activity.openToast("hello");
		// Waits up to 100 × 50 ms = 5 s for the toast.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) Thread.sleep(50);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// A second toast must not add another thread named UIHandler.
		int threads = uiThreads();
		activity.openToast("again");
		assertEquals(threads, uiThreads());
	}

	static int uiThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("UIHandler")) count++;
		return count;
	}

	AlertDialog clickDialogButton(int which) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.openDialog("Title", "Message", "OK", "Cancel");
		// Waits for a dialog that differs from the previous one and is showing.
		for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == before || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) Thread.sleep(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Then waits for the click to dismiss it.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) Thread.sleep(50);
		return dialog;
	}

	@Test
	public void openDialogButtonsAnswerTheGame() throws Exception {
		AlertDialog dialog = clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// The positive button sends ok and the negative one sends cancel, in click order.
		assertEquals(List.of("Iap/openDialog/ok", "Iap/openDialog/cancel"), sent());
	}

	@Test
	public void getDeviceId2HashesDeviceIdWithSalt() {
		shadowOf(telephony).setDeviceId("356938035643809");
		// A fixed expected digest for this id; a null device id gives null.
		assertEquals("52FAA0BF269457CF3E47C2AD23A12F3A", activity.getDeviceId_2());
		shadowOf(telephony).setDeviceId(null);
		assertNull(activity.getDeviceId_2());
	}

	@Test
	public void getMdnEncryptsLineNumber() throws Exception {
		shadowOf(telephony).setLine1Number("01012345678");
		String mdn = activity.getMdn();
		assertNotEquals("01012345678", mdn);
		// Decrypting with the same KEY recovers the line number, so getMdn's output matches
		// CryptoManager's AES and Base64 form.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoManager.KEY, "AES"));
		assertEquals("01012345678", new String(cipher.doFinal(Base64.decode(mdn, Base64.NO_WRAP)), "UTF-8"));
		shadowOf(telephony).setLine1Number(null);
		assertNull(activity.getMdn());
	}

	@Test
	public void initQueriesInventoryAndDestroyUnbinds() {
		activity.init();
		idle();
		// The first GOOGLE_IAB log line; the unpaid store owns nothing, so nothing is sent to the
		// game.
		assertEquals("Setup successful. Querying inventory.", ShadowLog.getLogsForTag("GOOGLE_IAB").get(0).msg);
		assertEquals(List.of(), sent());
		controller.pause().stop().destroy();
		// Destroying the activity unbinds exactly one connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void playPurchaseItemCanceledByStore() {
		activity.init();
		idle();
		// The unpaid stub answers RESULT_USER_CANCELED (1), so the purchase fails at once and the
		// game gets the cancel message.
		activity.playPurchaseItem("beat2");
		assertEquals(List.of("IapDelegate/playPurchaseItemCancel/beat2"), sent());
	}

	@Test
	public void paidStorePurchasesMustVerify() {
		setStore(new PaidStore());
		activity.init();
		idle();
		activity.playPurchaseItem("beat1");
		// The activity launches the buy intent with request code 155401.
		assertEquals(155401, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Request code 1 does not match, so the result is not reported and nothing is sent.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(List.of(), sent());
		// The made-up signature fails verification, so the first cancel is sent; the second comes
		// from RESULT_CANCELED after a new launch.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"beat1\"}").putExtra("INAPP_DATA_SIGNATURE", "bWFkZSB1cA==");
		activity.onActivityResult(155401, Activity.RESULT_OK, data);
		activity.playPurchaseItem("beat1");
		activity.onActivityResult(155401, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("IapDelegate/playPurchaseItemCancel/beat1", "IapDelegate/playPurchaseItemCancel/beat1"), sent());
	}

	@Test
	public void playPurchasedItemCheckAsksStoreAgain() {
		PaidStore store = new PaidStore();
		setStore(store);
		activity.init();
		idle();
		// Queries the store a second time after the query that init made.
		activity.playPurchasedItemCheck();
		idle();
		assertEquals(2, store.purchaseQueries);
	}
}
