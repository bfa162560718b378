/*
 * Connects a Unity game to Android services and sends results back to Unity objects through
 * UnitySendMessage. The services are in-app billing through IabHelper, device identifiers, opening
 * a link, and toasts and dialogs. The billing helper is created lazily by init, which starts an
 * asynchronous setup and then queries the items the user owns. The purchase, inventory and consume
 * listeners report through the shared google_* fields and named Unity methods. Toasts and dialogs
 * are posted to one lazily started HandlerThread. onDestroy disposes the helper and stops that
 * thread, and later calls recreate both when needed.
 */
package com.welmevex.rtapdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.common.CryptoManager;
import com.welmevex.rtapdroid.google_util.IabHelper;
import com.welmevex.rtapdroid.google_util.IabResult;
import com.welmevex.rtapdroid.google_util.Inventory;
import com.welmevex.rtapdroid.google_util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RtapDroidActivity extends UnityPlayerActivity  {
	
	/**
	 * Maps an index from 0 to 15 to the uppercase hex digit that getHex appends.
	 */
	final static String HEXES = "0123456789ABCDEF";
	private static final String TAG = "GOOGLE_IAB";
	/**
	 * Passed to launchPurchaseFlow so the helper can match the purchase screen's result when
	 * onActivityResult hands it on.
	 */
	static final int requestCodeGoogle = 155401;
	public static final int game_Notification_Id = 79984237;
	public static final String market_playstore_publickey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAurnN+EBDogGm9eWNouMyC+dc0l/6jofthV3F59/kUkwJ/J79bZbW0QNsk7ON2ca7xcghKbeMOH91t/RTY93rXhL+0zlYH/XWGQp6zFdzu0GicRIK3fhlKB5ZTdcEO/hirGGM2HOwMtcxeTlyemyMiVHJCN5JmOzRCAswFu2bJ3UmeFE38qEEsyy1pnnwvkCP4p926GOCsIbp/myAPy0UAECttdeV5c1afCX57sxbHUay7o2+MwzZsUBVvovt10t3q2+710ot9I0wp+AcLfam1ueiN//OcjnWQpRC+NdKfOPyJQUNHcmXQnisMKCdErCP3O7BbV7cvnTlpBehzor7bwIDAQAB"; 
    
	public static final String SKU_ITEMTIME="beat1";	// 시간 방어막 Id
	public static final String SKU_ITEMOPEN="beat2";	// 오픈된 BEAT Id
	public static final String SKU_ITEMABM2="beat3";	// 모든 광고 제거 AppId
	
	boolean mBillingSupported = false;
	IabHelper mHelper=null;
	/**
	 * Only the consume listener sets these two fields, and playPurchaseItem resets them to null
	 * before each purchase, so they never carry data from an earlier purchase.
	 */
	String google_txid;
	String google_receipt;
	/**
	 * Holds the product id of the latest playPurchaseItem call and is echoed in cancel messages,
	 * so a failure can name the product without reading the purchase object.
	 */
	String google_last_prodid;
	/**
	 * Started lazily by openDialog or openToast and shared by both; onDestroy quits it and clears
	 * it.
	 */
	HandlerThread uiThread;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	// Each result sends one message to the Unity object IapDelegate. A failure or a rejected
    	// payload sends playPurchaseItemCancel with the last requested id; otherwise it sends
    	// playPurchaseItemComplete with the SKU taken from the purchase.
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    	             
    	    if (result.isFailure()) {
    	         // Handle error
    	       UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCancel",google_last_prodid);
    	        
    	    } else if (!verifyDeveloperPayload(purchase)) {
    	         // Show App error	        	
    	 		 UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCancel",google_last_prodid);
    	    }
    	    else {
    	        // 구매 성공
    	    	UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemComplete",purchase.getSku());
    	    }
    	}
    };

    IabHelper.QueryInventoryFinishedListener mInventoryListener =
    	    new IabHelper.QueryInventoryFinishedListener() {
    	        // Checks the three known SKUs in turn and sends playPurchaseItemCheck once for
    	        // each owned SKU whose payload check passes, so Unity gets from zero to three
    	        // messages; a failed query sends nothing.
    	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    	            
    	            if (!result.isFailure()) {
    	            	Purchase purchase;
    	            	// update the UI 
    	            	purchase=inventory.getPurchase(SKU_ITEMTIME);
    	            	if(purchase != null && verifyDeveloperPayload(purchase)) 
    	            	{
    	            		// 개발자 확인 완료
    	            		Log.i("LGU_IAB", "playPurchaseItemCheck");
    	            		UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCheck",SKU_ITEMTIME);
    	            	}
    	            	purchase=inventory.getPurchase(SKU_ITEMOPEN);
    	            	if(purchase != null && verifyDeveloperPayload(purchase)) 
    	            	{
    	            		// 개발자 확인 완료
    	            		Log.i("LGU_IAB", "playPurchaseItemCheck");
    	            		UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCheck",SKU_ITEMOPEN);
    	            	}
    	            	purchase=inventory.getPurchase(SKU_ITEMABM2);
    	            	if(purchase != null && verifyDeveloperPayload(purchase)) 
    	            	{
    	            		// 개발자 확인 완료
    	            		Log.i("LGU_IAB", "playPurchaseItemCheck");
    	            		UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCheck",SKU_ITEMABM2);
    	            	}

    	            }
    	    }
    	};
  
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
  	      new IabHelper.OnConsumeFinishedListener() {
  	      // A failed consume leaves both fields unchanged, which after playPurchaseItem means
  	      // null.
  	      public void onConsumeFinished(Purchase purchase, IabResult result) {

  	            if (result.isSuccess()) {
  	                // successfully consumed, so keep the purchase data (URL-encoded JSON and signature)
  	        		google_txid = purchase.getOriginalJson();
  	        		google_receipt = purchase.getSignature();
  	                try {
  						// URL encoding lets the JSON fit in a query string: a brace becomes %7B
  						// and a space becomes +. If UTF-8 were unsupported, google_txid keeps the
  						// raw JSON.
  						google_txid = URLEncoder.encode(google_txid,"utf-8");
  					} catch (UnsupportedEncodingException e) {
  						e.printStackTrace();

  					}
  	            }
  	        }
  	    };
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    }      
    
    /**
     * Does nothing once a helper exists, so repeat calls do not restart setup. The helper is
     * assigned at once, so callers see it as non-null while its setup is still running.
     */
    public void init (){

    	if(mHelper == null){
    		// create the helper, passing it our context and the public key to verify signatures with
        	mHelper = new IabHelper(this, market_playstore_publickey);
        	
        	// enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);
            // start setup. this is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
            
                    // The null check covers the case where onDestroy disposed and cleared the
                    // helper before this asynchronous callback arrived. On success, the inventory
                    // query reports owned items to Unity.
                    if (!result.isSuccess()) {
                        // Oh no, there was a problem.
                        Log.e(TAG, "Problem setting up in-app billing: " + result);
                    } else if (mHelper != null) {
                        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(mInventoryListener);
                    }       
                }
            });
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Setting the field to null after dispose lets a later init build a fresh helper instead
    	// of reusing a disposed one.
    	if (mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
    	}
    	// Quitting stops the thread's looper; the next dialog or toast starts a new thread.
    	if (uiThread != null) {
	        uiThread.quit();
	        uiThread = null;
    	}
    }	
    
 	public void openURL(String url){
 	   // If no app can view the URI, startActivity throws ActivityNotFoundException, which is not
 	   // caught here.
 	   Uri uriUrl = Uri.parse( url );
 	   Intent intent = new Intent( Intent.ACTION_VIEW, uriUrl );
 	   startActivity( intent );
 	}
 		
 	public String getActivityName(){
 		return "RtapDroidActivity";
 	}
 	

 	/**
 	 * Starts a purchase; the result comes back through onActivityResult and then
 	 * mPurchaseFinishedListener.
 	 */
 	public void playPurchaseItem(String prodId) {
 		if(mHelper == null) init();
 		
 		google_txid=null;
 		google_receipt=null;
 		google_last_prodid = prodId;
 	    // The developer payload sent with the purchase is empty.
 	    String payload = "";
 		if(mHelper != null){
 			
 			mHelper.launchPurchaseFlow(this, prodId, requestCodeGoogle, 
                 mPurchaseFinishedListener, payload);
 		}
 		else {
 			// Runs only if the helper is still null after init, so Unity still gets a cancel for
 			// the requested id.
 			UnityPlayer.UnitySendMessage("IapDelegate", "playPurchaseItemCancel",google_last_prodid); // 상황을 확인하는 프로시저가 필요함
 		}
 	}
 	
 	
 	/**
 	 * Both paths end in an inventory query: init runs one after setup succeeds, and otherwise the
 	 * query is started directly.
 	 */
 	public void playPurchasedItemCheck(){
 		if(mHelper == null) init();
 		else mHelper.queryInventoryAsync(mInventoryListener);
 	}
   
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   // With no helper, the result is passed on to nothing, not even the superclass.
	   if (mHelper == null) return;
	 
	   // Pass on the activity result to the helper for handling
	   if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
	       // not handled, so handle it ourselves (here's where you'd
	       // perform any handling of activity results not related to in-app
	       // billing...
	       super.onActivityResult(requestCode, resultCode, intent);
	   }
	}
	
 	// Verifies the developer payload of a purchase.
    boolean verifyDeveloperPayload(Purchase p) {
        // The payload is not checked; this always returns true.
        return true;
    }
  
   /**
    * Returns a 32-character uppercase hex MD5 of the telephony device id, or of the hardware
    * serial when that id is null, hashed together with a fixed salt. Returns null when neither
    * source gives a non-empty value or hashing fails.
    */
   public String getDeviceId_2() {
		
	   	String strIntNumber = null;
		TelephonyManager lTelephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		strIntNumber = lTelephonyManager.getDeviceId();
		
		if(strIntNumber == null){
			// fall back to the hardware serial number
			try {
				// SystemProperties is not public API, so it is reached by reflection; its static
				// get is invoked with the class as receiver, which a static call ignores.
				Class<?>c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				strIntNumber = (String)get.invoke(c,"ro.serialno");
				 
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		// The length check also rejects an empty string from the serial lookup.
		if(strIntNumber != null && strIntNumber.length() > 0){
			try {
				byte[] bytesOfMessage = strIntNumber.getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(bytesOfMessage);
	            // The salt is fed after the id, so the digest covers the id followed by the salt;
	            // changing either one changes every resulting id.
	            md.update("DEVICE_ID_SALT_PLACEHOLDER".getBytes("UTF-8"));
				byte[] theDigest = md.digest();
			
				return getHex(theDigest);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} 
        }

        return null;
	}
	
/**
 * Each byte becomes two digits, high nibble first. For byte 0xA7 (-89), (0xA7 & 0xF0) >> 4 = 10
 * gives 'A', then 0x07 gives '7', so the result is "A7". Masking before the shift keeps indexes
 * between 0 and 15 even for negative bytes. A null array returns null and an empty array returns
 * "".
 */
public static String getHex(byte[] raw) {
    if (raw == null) {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw) {
      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
    }
    return hex.toString();
  }
    
  /**
   * Encrypts the phone's line number with CryptoManager; any exception yields null.
   */
  String getMdn() {
    String mdn = null;
    try {
    	mdn = CryptoManager.encrypt(((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getLine1Number());
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return mdn;
  }
 
	/**
	 * Each call stores its text on a new handler, so two quick calls each show their own strings.
	 */
	void openDialog(String titleStr, String msgStr,String okStr, String cancelStr){
		if (uiThread == null) {
		     uiThread   = new HandlerThread("UIHandler");
		     uiThread.start();
		}
	     UIHandler uiHandler = new UIHandler(uiThread.getLooper());
	     uiHandler.title   = titleStr;
	     uiHandler.message = msgStr;
	     uiHandler.ok = okStr;
	     uiHandler.cancel  = cancelStr;
	     Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_DIALOG);
	     // The message is handled on the background thread's looper, not on the main thread.
	     uiHandler.sendMessage(msg);
	}
  
  /**
   * Follows the same flow as openDialog but sets only the message; the toast shows for
   * Toast.LENGTH_LONG.
   */
  void openToast(String msgStr) {
	     if (uiThread == null) {
		     uiThread   = new HandlerThread("UIHandler");
		     uiThread.start();
	     }
	     UIHandler uiHandler = new UIHandler(uiThread.getLooper());
	     uiHandler.message = msgStr;
	     Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_TOAST);
	     uiHandler.sendMessage(msg);
  }
  
  /**
   * Runs on the looper it is given. Its fields are filled before the message is sent and read when
   * the message is handled.
   */
  private final class UIHandler extends Handler
  {
      public static final int DISPLAY_UI_TOAST  = 0;
      public static final int DISPLAY_UI_DIALOG = 1;
      
      public String title;
      public String message;
      public String ok;
      public String cancel;
      
      public UIHandler(Looper looper) {
          super(looper);
      }
      
      @Override
      public void handleMessage(Message msg)
      {
          switch (msg.what) 
          { 
              case DISPLAY_UI_TOAST:
                  {
                      
	                   	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                      break; 
                  }
              case DISPLAY_UI_DIALOG:
              {
            	        // The builder takes the activity rather than the application context,
            	        // because an AlertDialog needs an activity window.
            	        final AlertDialog.Builder builder = new AlertDialog.Builder(RtapDroidActivity.this);
                    // Because the back key cannot close the dialog, it ends only through a button.
                    // Each button calls openDialog on the Unity object Iap, passing "ok" or
                    // "cancel".
                    builder.setTitle(title)
                                   .setMessage(message)
                                   .setCancelable(false) // prevent closing by back key
                                   .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(final DialogInterface dialog, final int id) {
                                	  	UnityPlayer.UnitySendMessage("Iap", "openDialog","ok");
                                        dialog.dismiss();
                                  }
                              }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(final DialogInterface dialog, final int id) {
                                	 UnityPlayer.UnitySendMessage("Iap", "openDialog","cancel");
                                     dialog.cancel();
                                  }
                              });
                     builder.show();
	                   break;
              }
          }
      }
  }
}
