/*
 * Wraps the Play in-app billing service (API version 3) in a lazily created singleton that an
 * Activity drives. setupService stores the activity and its private preferences, builds the SKU
 * maps keyed by the last dot-separated segment of each product id, binds the billing service and
 * registers for the init notifications that the service connection posts. On success, product
 * details are loaded and owned purchases are replayed through readPurchase. Purchases start in buy
 * or buySubscriber, go through purchaseProduct's buy intent and return via handleActivityResult,
 * which the activity must forward; results reach the game through Callback and GameBridge, while
 * per-SKU counts live in SharedPreferences under lowercased keys.
 */
package com.telbelor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PurchaseController {
	private static final String TAG = "PurchaseController";
	/**
	 * Created on the first getInstance call and kept for the process, so the static maps and flags
	 * below are shared by every caller.
	 */
	private static PurchaseController instance;
    /**
     * These three values are matched against the activity request code in handleActivityResult,
     * not against the billing response code.
     */
    public static final int PURCHASE_STATUS_PURCHASED = 0;
    public static final int PURCHASE_STATUS_CANCELLED = 1;
    public static final int PURCHASE_STATUS_REFUNDED = 2;

    // Indicates successful purchase
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // Indicates user pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // Network connection is down
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // Invalid arguments provided to the API.
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // Failure to consume since item is not owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; 
    
    public static String productId = "com.elephantgames.pffellowtraveler.unlock_content";
    // all skus for this app version
    private static List<String> _skus = Arrays.asList("com.elephantgames.pffellowtraveler.unlock_content", "com.elephantgames.pffellowtraveler.for_subscriber");
    /**
     * Maps a short key such as "unlock_content" to the full product id; stays null until
     * setupService runs initializeInventory, so lookups before then throw NullPointerException.
     */
    private static HashMap<String, String> all_skus = null;
    public List<InAppProduct> purchasesList = null;
    /**
     * setupService creates this map empty and nothing shown adds to it, so merged maps take their
     * entries from _nonconsumable_skus.
     */
    public static HashMap<String, String> _consumable_skus = null;
    public static HashMap<String, String> _nonconsumable_skus = null;
	/**
	 * Set once in setupService; the editor's commit writes synchronously, so each count change is
	 * on disk before the increment or decrement method returns.
	 */
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;
    /**
     * Set to true when buy or buySubscriber starts a purchase and cleared by the purchase
     * succeeded and failed notifications.
     */
    private static boolean _user_triggered_purchase = false;
    /**
     * Becomes true after a matching restore or a purchase success, and is reset by the product
     * information and get-user-id notifications.
     */
    private static boolean _buy_wall_sku_restored = false;	
	private Activity _activity;
    private boolean _purchase_state_update_requested = false;
    /**
     * Written by the service connection callbacks and the init notifications; buy and
     * buySubscriber do nothing but log while it is false.
     */
    public  boolean _billing_initialize_succeeded = false;	
    
    /**
     * synchronized so two threads calling this at once cannot each construct an instance.
     */
    public static synchronized PurchaseController getInstance() {
		if (instance == null) {
			instance = new PurchaseController();
		}
		return instance;
	}
    
    private PurchaseController() {
    	Log.d(TAG, "PurchaseController create instance");
    }
    
    /**
     * getStoreName returns the fixed string "Google", so this always returns true.
     */
    public static boolean isStoreGoogle() {
		return getStoreName().equalsIgnoreCase("Google");
	}
    
    public boolean IsInitializeBilling()
    {
    	return _billing_initialize_succeeded;
    }    
    
    
	/**
	 * Queries Play for details of every id in _skus and turns each JSON entry into an
	 * InAppProduct; needs a bound service and setupService, and any parse failure aborts the whole
	 * list.
	 */
	public List<InAppProduct> getInAppPurchases(String promptProductType) throws Exception {
		// Copied into an ArrayList because Bundle.putStringArrayList accepts only that type.
		ArrayList<String> skuList = new ArrayList<String>();
		for(int i = 0; i < _skus.size(); i ++)
		{
			skuList.add(_skus.get(i));
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle productDetails = inAppBillingService.getSkuDetails(3,
		_activity.getPackageName(), promptProductType, querySkus);

		// Without a DETAILS_LIST entry this is null and the loop below throws, which the caller's
		// catch logs.
		ArrayList<String> responseList = productDetails.getStringArrayList("DETAILS_LIST");
		List<InAppProduct> products_list = new ArrayList<InAppProduct>();

		for (String thisResponse : responseList) {
			JSONObject object = new JSONObject(thisResponse);

			InAppProduct prod = new InAppProduct();
			prod.productId = object.getString("productId");
			prod.storeName = object.getString("title");
			prod.storeDescription = object.getString("description");
			prod.price = object.getString("price");
			// Only the exact type "subs" marks a subscription; "inapp" and anything else count as
			// one-time items.
			prod.isSubscription = object.getString("type").equals("subs");
			// Micros are millionths of the currency unit, e.g. 1990000 means 1.99; a value above
			// Integer.MAX_VALUE (over 2147.48 units) makes parseInt throw and loses the whole
			// list.
			prod.priceAmountMicros = Integer.parseInt(object
			.getString("price_amount_micros"));
			prod.currencyIsoCode = object.getString("price_currency_code");
			
			String log = "product:\n";
	        log += "productId:" + prod.productId + "\n";
	        log += "storeName:" + prod.storeName + "\n";
	        log += "storeDescription:" + prod.storeDescription + "\n";
	        log += "price:" + prod.price + "\n";
	        log += "isSubscription:" + prod.isSubscription + "\n";
	        log += "priceAmountMicros:" + prod.priceAmountMicros + "\n";
	        log += "currencyIsoCode:" + prod.currencyIsoCode;
	        Log.d(TAG, log);

			products_list.add(prod);
		}
		return products_list;
	}
	
    /**
     * Takes a short key, not a full id: all_skus turns e.g. "unlock_content" into the full product
     * id, which is then matched against the loaded details. Returns "unknown price" when the list
     * is null, empty or has no match.
     */
    public final String getPriceForProduct(String productId) {
    	if((purchasesList != null) && (purchasesList.size() != 0))
    	{
			for(int i = 0; i < purchasesList.size(); i ++)
			{
				InAppProduct prod = purchasesList.get(i);
				if(prod.productId.compareTo(all_skus.get(productId) ) == 0 )
				{
					return prod.price;
				}
			}	
    	}
    	return "unknown price";       
    }  
    	
    // strips everything up to and including the last "."
    public final String getPostfixProduct(String productId) {
    	
    	// Each pass cuts the string just after its first ".", so "a.b.c_d" becomes "b.c_d" then
    	// "c_d" and stops; input without a dot comes back unchanged and a trailing dot yields "".
    	int position = 0;
    	String text_to_find = ".";
    	while(true)
    	{
	    	position = productId.indexOf(text_to_find);
	    	if(position != -1 )
	    	{
	    		position += 1;
	    		productId = productId.substring(position);
	    	}
	    	else
	    	{
	    		break;	
	    	}
    	}
    	
    	return productId;
    }
	
	   /**
	    * Exact, case-sensitive match against every id in _skus, so both the unlock id and the
	    * subscriber id return true.
	    */
	   public final boolean checkFullUnlockId(String product_id)
	   {
		   for( int i = 0; i < _skus.size(); i ++ )
		   {
			   if(product_id.compareTo(_skus.get(i) ) == 0 ) 
			   {
				   return true;
			   }
		   }
		   
		   return false;
	   }  
    /**
     * Android delivers these callbacks on the main thread; each one updates the flag and service
     * reference, then posts the notification that setupService registered for.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceDisconnected(ComponentName name) {
    	
          _billing_initialize_succeeded = false;
          inAppBillingService = null;
          Log.d(TAG, "onServiceDisconnected _billing_initialize_succeeded:" + _billing_initialize_succeeded);
          NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitFailed, null);
    }    
      
    public void onServiceConnected(ComponentName name, IBinder service) {

        inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        _billing_initialize_succeeded = true;
        Log.d(TAG, "onServiceConnected _billing_initialize_succeeded:" + _billing_initialize_succeeded);
        NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
    }
    };
       /**
        * Null until onServiceConnected and again after a disconnect; every billing call made while
        * it is null throws NullPointerException.
        */
       IInAppBillingService inAppBillingService;
       
      /**
       * Must run before any other instance method, since it supplies _activity, the preferences
       * and the SKU maps. The maps are built before initializeInventory because it merges them;
       * binding is asynchronous, so the init notification arrives later, after the observers below
       * are registered when this runs on the main thread.
       */
      public final void setupService(Activity activity) {
    	  _activity = activity;
    	  // getPreferences gives a file private to this activity class, so counts stored here are
    	  // tied to that activity.
    	  _shared_preferences = activity.getPreferences(Activity.MODE_PRIVATE);
    	  _preferences_editor = _shared_preferences.edit();
    	   Log.d(TAG," - onCreate: setupService");
    	   {  
    		   _consumable_skus = new HashMap<String, String>();
    		   _nonconsumable_skus = new HashMap<String, String>();
    		   for( int i = 0; i < _skus.size(); i ++ )    
    		   {
    			   String product_id = _skus.get(i);
    			   // For the unlock id this yields the key "unlock_content", the key that buy and
    			   // getBuyWallSku look up.
    			   String product_end = getPostfixProduct(product_id);
    			   {
    				   _nonconsumable_skus.put(product_end, product_id);
    			       Log.d(TAG, "_nonconsumable_skus[" + product_end + "]:" + _nonconsumable_skus.get(product_end));
    			   }
    		   }
    	   }
           Intent serviceIntent = new Intent(
           "com.android.vending.billing.InAppBillingService.BIND");
           serviceIntent.setPackage("com.android.vending");
           // BIND_AUTO_CREATE starts the billing service if needed; the connection callbacks above
           // report the outcome.
           _activity.bindService(serviceIntent, serviceConnection, Activity.BIND_AUTO_CREATE);
           initializeInventory();
           NotificationCenter.sharedInstance().addObserver(this, "notification_billing_init_succeeded",NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
           NotificationCenter.sharedInstance().addObserver(this, "notification_billing_init_failed",NotificationCenter.NotificationID.NotificationBillingInitFailed, null);
    }   
    
    /**
     * Needs setupService to have run, since it unbinds through the stored activity.
     */
    public final void destroyUsingService() {
   	   Log.d(TAG,"Call: destroyUsingService");
    	if (serviceConnection != null) _activity.unbindService(serviceConnection);
    	NotificationCenter.sharedInstance().removeObserver(getClass());
    }    
    
    /**
     * This and the following lifecycle hooks only log.
     */
    public final void pauseUsingService() {
    	   Log.d(TAG,"Call: pauseUsingService");
    }
    public final void resumeUsingService() {
    	   Log.d(TAG,"Call: resumeUsingService");
    }
    
    public final void stopUsingService() {
    	   Log.d(TAG,"Call: stopUsingService");
    }

    public final void startUsingService() {
    	   Log.d(TAG,"Call: startUsingService");
    }     
    
    public final void cleanupService() {
    	   Log.d(TAG,"Call: cleanupService");
    }     

    /**
     * Consumable entries are added last, so on a shared key they replace the non-consumable entry.
     */
    private void initializeInventory() {
			all_skus = new HashMap<String, String>();
			all_skus.putAll(_nonconsumable_skus);
			all_skus.putAll(_consumable_skus);
			Log.d(TAG, "initializeInventory end"); 

 }  

    /**
     * The reverse order of initializeInventory: here non-consumable entries win on a shared key.
     */
    private HashMap<String, String> getMergedSKUs() {
		HashMap<String, String> skus = new HashMap<String, String>();
		
		skus.putAll(_consumable_skus);
		skus.putAll(_nonconsumable_skus);
		
		return skus;
	}




    public void incrementInventoryCount(String sku) {
		Log.i(TAG, "incrementInventoryCount sku = " + sku);
		// Lowercased with the default locale, the same key form used by decrementInventoryCount
		// and getPurchasedCount; e.g. a stored 0 becomes 1.
		String sku_lower = sku.toLowerCase(Locale.getDefault());
		int current_count = _shared_preferences.getInt(sku_lower, 0);
		Log.i(TAG, "incrementInventoryCount sku = " + sku_lower + "; count = " + current_count);
		current_count += 1;
		_preferences_editor.putInt(sku_lower, current_count);
		_preferences_editor.commit();
		Log.d(TAG, "incrementInventoryCount end"); 
	}

	public void decrementInventoryCount(String sku) {
		Log.i(TAG, "decrementInventoryCount sku = " + sku);
		String sku_lower = sku.toLowerCase(Locale.getDefault());
		int current_count = _shared_preferences.getInt(sku_lower, 0);
		Log.i(TAG, "decrementInventoryCount sku = " + sku_lower + "; count = " + current_count);
		// Counts never go below zero; with nothing stored the default 0 leaves the preferences
		// untouched.
		if (current_count > 0) {
			--current_count;
			_preferences_editor.putInt(sku_lower, current_count);
			_preferences_editor.commit();	
		}
		Log.d(TAG, "decrementInventoryCount end"); 
	}

	
	/**
	 * Returns "" when no non-consumable SKU was set up, otherwise the full id behind the
	 * "unlock_content" key.
	 */
	public String getBuyWallSku() {
		if (_nonconsumable_skus.size() == 0) return "";
		//for buy wall one sku
		return all_skus.get("unlock_content");
	}

	/**
	 * is buy wall product purchased
	 */
	public boolean isBuyWallPurchased() {
		return Callback.IsPortIapPur();
	}

	/**
	 * stored purchased count for the given sku
	 */
	public int getPurchasedCount(String sku) {
		// Reads the lowercased key; a SKU never counted gives 0.
		return _shared_preferences.getInt(sku.toLowerCase(Locale.getDefault()), 0);
	}
	
	
	/**
	 * Starts the unlock purchase on the UI thread. Exceptions inside the runnable are only logged,
	 * so the caller gets no failure signal and _user_triggered_purchase stays true.
	 */
	public void buy() {
		Log.i(TAG, "buy ");
		if(_billing_initialize_succeeded == true)
		{
			_user_triggered_purchase = true;
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						InAppProduct prod = new InAppProduct();
						prod.storeName = getStoreName();
						// Passes the full id looked up by its short key, matching the ids listed
						// in _skus.
						prod.productId =  all_skus.get("unlock_content");
						purchaseProduct(prod);
					} catch (Exception e) {
						   Log.e(TAG,
						   "buy:"+
						   (e.getMessage()==null?"buy failed!":
						   e.getMessage() ));
					} 
				}
			});
		}
		else
		{  
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE");
		}   
	}
	
	/**
	 * Same flow as buy but for the id behind the "for_subscriber" key.
	 */
	public void buySubscriber() {
		Log.i(TAG, "buySubscriber ");
		
		if(_billing_initialize_succeeded == true)
		{
			_user_triggered_purchase = true;
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						InAppProduct prod = new InAppProduct();
						prod.storeName = getStoreName();
						prod.productId =  all_skus.get("for_subscriber");
						purchaseProduct(prod);
					} catch (Exception e) {
						   Log.e(TAG,
						   "buy:"+
						   (e.getMessage()==null?"buy failed!":
						   e.getMessage() ));
					} 
				}
			});
		}
		else
		{	
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE");
		}
	}
	
	/**
	 * Shows the failure dialog on the UI thread with strings fetched by resource name through
	 * Callback.
	 */
	public void purchaseFailedDialog() {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialogBuilder.operationFailedDialog(_activity,
							Callback.getStringById("str_inapp_purchase"), 
							Callback.getStringById("str_purchase_failed"),
		   					Callback.getStringById("common_cancel"));
				} catch (Exception e) {
					   Log.e(TAG,
					   "purchaseFailedDialog:"+
					   (e.getMessage()==null?"purchaseFailedDialog failed!":
					   e.getMessage() ));
				} 
			}
		});
    }

	/**
	 * Consumes the purchase identified by its token with API version 3; throws if the service is
	 * not bound.
	 */
	private void consumePurchase(String token) throws Exception {
        inAppBillingService.consumePurchase(3, _activity.getPackageName(), token);
    }
	
    /**
     * Gets a buy intent from Play and launches it with REQUEST_CODE_BUY, so the result reaches the
     * activity's onActivityResult, which must pass it to handleActivityResult. If the bundle holds
     * no BUY_INTENT, getIntentSender throws and the caller's catch logs it.
     */
    public void purchaseProduct(InAppProduct prod) throws Exception {
		String productId = prod.getSku(); //Play store 後台的 Product ID
		String productType = prod.getType();
		
		String developerPayload = "12345";
		Bundle buyIntentBundle = inAppBillingService.getBuyIntent(3,
		_activity.getPackageName(), productId, productType, developerPayload);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT"); // 呼叫對應 Activity onActivityResult 接收購買過程的值

		_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				REQUEST_CODE_BUY, new Intent(), 0, 0, 0, null);
    }  
    /**
     * Marks results of purchaseProduct so handleActivityResult can recognise them among other
     * activity results.
     */
    private final static int REQUEST_CODE_BUY = 1234;
    

    /**
     * Called from onActivityResult() when response to billing action is received from Google Play
     *
     * @param requestCode request code to know the type of response being returned
     * @param resultCode result code indicating general success or failure
     * @param data contains result data specific to the billing action
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs three independent switches: response code, the status constants, then the buy
        // request; resultCode is only logged. A null data intent throws here and is logged by the
        // catch.
        Log.i(TAG, "handleActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode);
        try {
            // -1 marks a missing extra; it matches no case and falls to default.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            
            switch(responseCode){
            	case BILLING_RESPONSE_RESULT_OK:
            		// Success
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_OK");
            		break;
            	// Example: the user backs out of a purchase, so responseCode is 1 and requestCode
            	// is 1234; the wait is hidden here and again in the else branch of the last
            	// switch.
            	case BILLING_RESPONSE_RESULT_USER_CANCELED:
            		//Canceled by user
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_USER_CANCELED");
            		Callback.fullHideWait();
            		break;
            	case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            		//Network connection is down
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
            		break;
            	case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
            		//Billing API version is not supported for the type requested
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
            		break;
            	case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
            		//Requested product is not available for purchase
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
            		break;
            	case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
            		//Invalid arguments provided to the API
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
            		break;
            	case BILLING_RESPONSE_RESULT_ERROR:
            		//Fatal error during the API action
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_ERROR");
            		break;
            	case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            		//Failure to purchase since item is already owned
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
            		break;
            	case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
            		//Failure to consume since item is not owned
            		Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
            		break;
            	default:
            		break;
            }            
            
            // Only request codes 0, 1 or 2 hide the wait here; REQUEST_CODE_BUY is handled in the
            // next switch.
            switch(requestCode) {
                case PURCHASE_STATUS_PURCHASED:
                	Log.i(TAG, "requestCode PURCHASE_STATUS_PURCHASED");  
                	  Callback.fullHideWait();
                    break;
                case PURCHASE_STATUS_CANCELLED:
                	Log.i(TAG, "requestCode PURCHASE_STATUS_CANCELLED");
                	 Callback.fullHideWait();
                    break;
                case PURCHASE_STATUS_REFUNDED:
                	Log.i(TAG, "requestCode PURCHASE_STATUS_REFUNDED");
                	 Callback.fullHideWait();
                    break;
            } 
            
            switch (requestCode) {
	            case REQUEST_CODE_BUY:
	            	Log.i(TAG, "requestCode REQUEST_CODE_BUY");
	            	// Only an OK response hands the purchase JSON to readPurchase; every other
	            	// response just hides the wait.
	            	if(responseCode  == BILLING_RESPONSE_RESULT_OK)
	            	{
		           String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		           String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		           readPurchase(purchaseData);
	            	}
	            	else
	            	{
	            		  Callback.fullHideWait();
	            	}
	                break;
            } 
        } catch (Exception e) {
            Log.e(TAG, "handleActivityResult:" + (e.getMessage() == null ? "handleActivityResult failed!" : e.getMessage()));
        }
    }    

    /**
     * Parses one purchase record: getString, getLong and getInt throw on a missing field, while
     * orderId and developerPayload fall back to "". The outcome depends on whether productId is
     * one of _skus: a match marks the unlock through Callback and reports true, anything else
     * reports false and hides the wait. Parse errors are only logged.
     */
    private void readPurchase(String purchaseData) {
        try {
        	 Log.i(TAG, "readPurchase");
            JSONObject jo = new JSONObject(purchaseData);
            String orderId = jo.optString("orderId");
            String packageName = jo.getString("packageName");
            String productId = jo.getString("productId");
            long purchaseTime = jo.getLong("purchaseTime");
            int purchaseState = jo.getInt("purchaseState");
            String developerPayload = jo.optString("developerPayload");
            String purchaseToken = jo.getString("purchaseToken");
            
            if(checkFullUnlockId(productId) == true)
            {
            	 Log.i(TAG, "readPurchase setInUp true");
          		Callback.SetPortIapPur(1);
          		Callback.purchaseResult(true);
            }
            else
            {
            	 Callback.purchaseResult(false);
            	 Callback.fullHideWait();
            }
        } catch (Exception e) {
            Log.e(TAG, "readPurchase:" +
                    (e.getMessage() == null ? "readPurchase failed!" : e.getMessage()));
        }
    }
    
    /**
     * Defaults to one-time items.
     */
    private void readMyPurchases() throws Exception {
        readMyPurchases("inapp");
    }

    /**
     * @param itemType available types are "inapp" for managed in-app items & "subs" for subscription items
     */
    private void readMyPurchases(String itemType) throws Exception {
        // Pages through owned items: the first call passes a null token, and each OK page may
        // return INAPP_CONTINUATION_TOKEN for the next. A non-OK page throws and ends the loop,
        // after earlier pages already went through readPurchase.
        String continuationToken = null;
        do {
        	Log.i(TAG, "readMyPurchases type:" + itemType);
            Bundle ownedItems = inAppBillingService.getPurchases(3,
                    _activity.getPackageName(), itemType, continuationToken);

            int response = ownedItems.getInt("RESPONSE_CODE", -1);
            if (response == BILLING_RESPONSE_RESULT_OK) {

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (String purchaseData : purchaseDataList) {
                    readPurchase(purchaseData);
                }

                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } else throw new Exception("Invalid response code");

        } while (continuationToken != null);
    }
    
	/**
	 * Loads product details into purchasesList, then replays owned purchases on the UI thread; if
	 * loading details throws, the replay is skipped.
	 */
	public void notification_billing_init_succeeded(NotificationCenter.Notification note)
	{
		    Log.i(TAG, "Call: Notification billing init succeeded.");
		   _billing_initialize_succeeded = true;
	    _activity.runOnUiThread( new Runnable() {
				public void run() {
					  try {
					    	// Rechecked inside the runnable because a disconnect can clear the
					    	// flag between posting and running.
					    	if(_billing_initialize_succeeded == true)
					    	{
								purchasesList = getInAppPurchases("inapp");
								readMyPurchases();
					    	}
						} catch (Exception e) {
							   Log.e(TAG,
							   "notification_billing_init_succeeded->getInAppPurchases:"+
							   (e.getMessage()==null?"notification_billing_init_succeeded->getInAppPurchases failed!":
							   e.getMessage() ));
						} 
	
				}
			});				
	    	   
	}
	
	/**
	 * Leaves buy and buySubscriber logging without purchasing until a later success notification.
	 */
	public void notification_billing_init_failed(NotificationCenter.Notification note) {
		 Log.e(TAG, "Call: Notification billing init failed.");
		 _billing_initialize_succeeded = false;
	}	
	
	public void notification_productinformation(NotificationCenter.Notification note) {
		Log.i(TAG, "Call: Notification product information");
		_buy_wall_sku_restored = false;
		Log.i(TAG, "Call: productInformation");
	}

	public void notification_productinformation_failed(NotificationCenter.Notification note) {
		Log.e(TAG, "Call: Notification product information failed");
	}
	
	public void notification_application_resumed(NotificationCenter.Notification note) {
		Log.i(TAG, "Call: Notification application resumed.");
	}
	
    /**
     * Needs non-consumable SKUs. Compares the restored SKU with the unlock id ignoring case; the
     * flag is only ever set here, never cleared. Results go to Callback only while an NeActivity
     * instance exists.
     */
    public void notification_restore_succeeded(NotificationCenter.Notification notification) {
    	Log.d(TAG, "Call: Notification restore succeeded.");
		if (_nonconsumable_skus.size() == 0) return;
		//get the sku
		String restoredSKU = (String)notification.getInfo();
		if (restoredSKU != null) {
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU); 
			//check if it is a buy wall product
			if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) 
			{
				_buy_wall_sku_restored = true;
			}
		}
		Log.d(TAG, "Call: Notification restore succeeded _buy_wall_sku_restored = " + _buy_wall_sku_restored); 
		if (NeActivity.getInstance() != null)
		{
			Callback.purchaseResult(_buy_wall_sku_restored);
			Callback.fullHideWait();
			
		}
		
	}

    /**
     * Unlike the handler above, uses checkFullUnlockId, an exact match covering both ids. The
     * stored count is then synced: restored with count 0 becomes 1, not restored with a nonzero
     * count drops by one, so a count of 2 ends at 1, not 0.
     */
    public void notification_restore_completed(NotificationCenter.Notification notification) {
		Log.i(TAG, "Call: Notification restore completed. _buy_wall_sku_restored:" + _buy_wall_sku_restored);
		//get the sku
		if (_nonconsumable_skus.size() == 0) return;
		String restoredSKU = (String)notification.getInfo();	
		Log.i(TAG, "restoredSKU:" + restoredSKU);
		Log.i(TAG, "getBuyWallSku():" + getBuyWallSku());
		if (restoredSKU != null) {
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU); 
			//check if it is a buy wall product
			if(checkFullUnlockId(restoredSKU) == true)
			{
				_buy_wall_sku_restored = true;
			}
		}
		
		//check the purchased count
		{
			Log.i(TAG, "_nonconsumable_skus.size() != 0 getPurchasedCount(getBuyWallSku()):" + getPurchasedCount(getBuyWallSku()));
			if (_buy_wall_sku_restored) 
			{
				if (getPurchasedCount(getBuyWallSku()) == 0) {
					Log.i(TAG, "incrementInventoryCount");
					incrementInventoryCount(getBuyWallSku());
				}
				if (NeActivity.getInstance() != null)
				{
					Callback.purchaseResult(true);
				}
			} else {
				if (getPurchasedCount(getBuyWallSku()) != 0) {
					Log.i(TAG, "decrementInventoryCount");
					decrementInventoryCount(getBuyWallSku());
				}
				if (NeActivity.getInstance() != null)
				{
					Callback.purchaseResult(false);
				}
			}
			
		}
    }

    /**
     * Treats the notification info as the purchased SKU, marks the unlock as restored, adds one to
     * that SKU's lowercased count and reports success to GameBridge before hiding the wait.
     */
    public void notification_purchase_succeeded(NotificationCenter.Notification notification) {
 	   Log.d(TAG,"Purchase Succeeded.");
		
		String skuPurchased = (String)notification.getInfo();
		_user_triggered_purchase = false;
		Log.d(TAG,"Call: Purchase Succeeded _buy_wall_sku_restored = " + _buy_wall_sku_restored);
		_buy_wall_sku_restored = true;
		
		try {
			Log.d(TAG,"onPurchaseSucceeded: finish " + skuPurchased);
		} catch (Exception e) {
			Log.d(TAG,"onPurchaseSucceeded: can't finish purchase");
		}
		
		incrementInventoryCount(skuPurchased);
		GameBridge.purchaseResult(true,skuPurchased);		

        Callback.fullHideWait();
    }
    
    /**
     * Clears the user-triggered flag and hides the wait; nothing is reported to the game.
     */
    public void notification_purchase_failed(NotificationCenter.Notification notification) {
    	Log.e(TAG,"Purchase Failed. product id: " + notification.getInfo());
    	_user_triggered_purchase = false;
    	Callback.fullHideWait();
    }
    
    public void notification_askuser(NotificationCenter.Notification notification) {
 	   Log.d(TAG,"Call: Notification askuser..");
    }
    
    /**
     * Clears the restore flag, so a later restore must set it again.
     */
    public void notification_get_user_id_succeeded(NotificationCenter.Notification notification) {
 	   Log.d(TAG,"Call: Notification get user id succeeded.");
		_buy_wall_sku_restored = false;  
    }  
    
    /**
     * This handler and those through the end of the class only log.
     */
    public void notification_consume_succeeded(NotificationCenter.Notification notification) {
	   Log.i(TAG,"Notification consuming succeeded ");
    }   
    
    public void notification_consume_failed(NotificationCenter.Notification notification) {
	   Log.i(TAG,"Notification consuming failed.");
    }   
    
public void notification_purchase_revorked(NotificationCenter.Notification notification) {
 	Log.i(TAG,"Notification purchase revorked.");
    }	    
    
    public void notification_purchase_cancelled(NotificationCenter.Notification notification) {
 	Log.i(TAG,"Notification purchase canceled.");
    }
    
    /**
     * Fixed store name; isStoreGoogle depends on it.
     */
    public static String getStoreName(){
        return "Google"; 
	}
}
