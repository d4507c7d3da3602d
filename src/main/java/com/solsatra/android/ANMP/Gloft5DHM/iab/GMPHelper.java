/*
 * Connects the game to the Play Billing library: it opens a billing connection, launches
 * purchases, queries owned in-app items and subscriptions, consumes purchases, and reports each
 * outcome by filling a Bundle and passing it to a static method found by reflection. Results come
 * back through the BillingCallback fields. Each listener rebuilds a GMPResult from the callback
 * Bundle and, where a purchase is present, a GMPPurchase, then branches on InAppBilling's static
 * status fields and on ServerInfo's item configuration. The static ownedItems map, keyed by
 * purchase.h(), is filled by the purchase, query and subscription listeners and read by the
 * ownership, receipt and consume methods. The static orderIdLocks vector stops deliverItem from
 * reporting one order twice until consumeProduct releases it. Several listeners re-run themselves
 * on new threads after a delay, so their bodies can run off the thread that issued the request.
 */
package com.solsatra.android.ANMP.Gloft5DHM.iab;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solsatra.android.ANMP.Gloft5DHM.R;
import com.solsatra.android.ANMP.Gloft5DHM.iab.common.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own callbacks, it receives Play Billing purchase updates as a
 * PurchasesUpdatedListener and forwards them to GMPUtils after setting a flag that
 * notifyPostNativeResume reads.
 */
public class GMPHelper  extends IABTransaction implements PurchasesUpdatedListener 
{
    /**
     * Set by the constructor, so getInstance returns null until a GMPHelper is built, and a second
     * construction replaces the first. The purchase callbacks reach pendingSku, ownedCheckListener
     * and deliverItem through it.
     */
    private static GMPHelper instance = null;
	
	public static GMPHelper getInstance()
	{
		return instance;
	}
	
	/**
	 * The activity context must already be available from InAppBillingPlugin, because both the
	 * receiver registration and GMPUtils.init use it. startConnection reports back through
	 * utilsListener, which sets InAppBilling.billingStatus and may start the first purchase
	 * queries.
	 */
	public GMPHelper(ServerInfo serverInfo)
	{
		super(serverInfo);
        logInfo(TAG, "GMPHelper init");
        instance = this;

        // Creating a BroadcastReceiver
        if(billingReceiver == null) {
            // Updates from the PURCHASES_UPDATED broadcast go to a PurchasesUpdatedHandler wrapped
            // in this receiver.
            billingReceiver = new PurchasesUpdatedReceiver(new PurchasesUpdatedHandler());

            IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            InAppBillingPlugin.getActivityContext().registerReceiver(billingReceiver, purchaseFilter);
            logDebug(TAG, "GMPHelper BroadcastReceiver registered");
        }

		// GMPUtils is a process-wide singleton, so every helper and listener here shares one
		// billing connection.
		GMPUtils utils = GMPUtils.getInstance();
		utils.init(InAppBillingPlugin.getActivityContext());
        utils.startConnection(utilsListener);
    }
	
	private static final String TAG = "InAppBilling";
	/**
	 * Static, so entries outlive any one helper. A put for a key that is already present replaces
	 * the earlier purchase. Entries are added here and never removed, so a consumed purchase stays
	 * listed until the process ends.
	 */
	private static HashMap<String, GMPPurchase> ownedItems = new HashMap<String, GMPPurchase>();
	/**
	 * Order ids, as returned by getOrderId, that deliverItem has already reported. Vector methods
	 * are synchronized, which matters because deliverItem can run on the retry threads the
	 * listeners start.
	 */
	private static Vector<String> orderIdLocks = new Vector<String>();
	/**
	 * Set from purchaseListener when the store answers that the item is already owned.
	 * ownedCheckListener compares it with the resolved item id and clears it when they match.
	 */
	private String pendingSku = null;
	PurchasesUpdatedReceiver billingReceiver = null;
	/**
	 * Set to true by onPurchasesUpdated. notifyPostNativeResume skips one purchase query when it
	 * is true and then resets it.
	 */
	private boolean purchasesUpdated = false;
	
	public void setPendingSku(String _pendingSku){
		pendingSku = _pendingSku;
	}
	
	public void setPurchasesUpdated(boolean _purchasesUpdated){
		purchasesUpdated = _purchasesUpdated;
	}
	
	/**
	 * Handles the result of startConnection. The owned-purchase queries run only when the previous
	 * billingStatus was not 0. For example, a first connect or a reconnect after failure (status
	 * 2) queries both in-app and "subs" purchases, while a reconnect that finds status already 0
	 * skips the queries. Failure sets status 2, which the retry dialog reads.
	 */
	BillingCallback utilsListener = new BillingCallback(){
		@Override
        public void onResult(Bundle ex)
        {
			// The response code and message travel under the keys "a4" and "a5" in every callback
			// Bundle this class receives.
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
			logDump(TAG, rResult.getMessage());
			if (rResult.isSuccess())
			{
				GMPUtils utils = GMPUtils.getInstance();
				if(InAppBilling.billingStatus != 0 ) // Query owned items and subscriptions when the previous status was not supported
				{	
					utils.queryPurchases(InAppBillingPlugin.getActivityContext(), ownedItemListener);
					utils.queryPurchasesOfType(InAppBillingPlugin.getActivityContext(), subscriptionListener, "subs");
				}
				InAppBilling.billingStatus = 0;
			}
            else
            {
                InAppBilling.billingStatus = 2;
            }
		}
	};
	
	/**
	 * Receives the outcome of launchPurchaseFlow from startPurchase. An already-owned answer
	 * starts an owned-purchase query checked by ownedCheckListener. A failure reports the response
	 * code to the game. A success is recorded and delivered unless InAppBilling.paymentStatus is
	 * 3, in which case an error is reported and the purchase is consumed.
	 */
	BillingCallback purchaseListener = new BillingCallback(){

		@Override
		public void onResult(Bundle ex)
		{
			// The values read from "a7" and "a8" are the two constructor arguments of GMPPurchase.
			// They must be read before bundles.clear(), because bundles is the same object as ex.
			String err = "", errMsg="", signature="";
            Bundle bundles = ex;
            GMPPurchase purchase;
            GMPResult rResult = null;

			rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
            logDump(TAG, rResult.getMessage());
            err = ex.getString("a7");
            signature = ex.getString("a8");
            logDump(TAG, err);
            logDump(TAG, signature);

            // This is tested before isFailure, so the already-owned case always takes its own path
            // rather than the generic error report.
            if (rResult.isAlreadyOwned()) {
            
            GMPUtils utils = GMPUtils.getInstance();
            //Adding the sku to the pendingSku in order to avoid redelivered
            GMPHelper.getInstance().setPendingSku(InAppBilling.itemId);
            // Results go to ownedCheckListener, which matches them against the pendingSku set just
            // above.
            utils.queryOwnedPurchases(InAppBillingPlugin.getActivityContext(), GMPHelper.getInstance().ownedCheckListener);
            
            } else if(rResult.isFailure()) {
	            err(TAG, "Error purchasing: " + rResult.toString());
				logEvent(1, 3, "Error purchasing: " + rResult.toString());
	            // Clearing the incoming Bundle and reusing it as the outgoing report is only
	            // possible because every field of ex was read above.
	            bundles.clear();
	            bundles.putInt(GET_STR_CONST(14), 2);
	            bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : null);
	            bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : null);
	            bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : null);
	            bundles.putByteArray(GET_STR_CONST(30),  InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : null);
	            
	            // The text comes from GMPUtils for the same response code that is stored next to
	            // it. A null message is sent as a null byte array rather than an empty one.
	            errMsg = GMPUtils.getInstance().getErrorMessage(rResult.responseCode);
	            bundles.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
	            bundles.putInt(GET_STR_CONST(71), rResult.responseCode);
	            
	            bundles.putInt(GET_STR_CONST(16), 2);
	            bundles.putInt(GET_STR_CONST(15), -3);
	            
	            try
	            {
	                // Looks up a class named by FQCN constant 152 and its static method named by
	                // string constant 166, which takes one Bundle, and calls it with the report.
	                // Any reflection or invocation failure is caught and only passed to err, so
	                // the report is silently lost.
	                bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
	                    Bundle.class
	                }).invoke(null, new Object[] {
	                    bundles
	                });
	            }
	            catch(Exception ex1)
	            {
	            	err(TAG, "Error invoking reflex method " + ex1.getMessage());
	            }
            } else {
            	
            	try
                {
                	logInfo(TAG, "Purchase successful.");
    				logEvent(5, 4, "Purchase successful.");
    				
                    // The GMPPurchase constructor can throw JSONException, which the catch below
                    // handles by skipping both delivery and consumption.
                    purchase = new GMPPurchase(err, signature);
                    // Refreshes InAppBilling.paymentStatus so the check below sees the current
                    // value rather than one left from an earlier call.
                    InAppBilling.getInstance().updateStatus();
                    if (InAppBilling.paymentStatus == 3)
                    {
                        // Reports error code -1008 for this item, with 0 under key 16 where the
                        // plain failure path above uses 2.
                        bundles.clear();
                        bundles.putInt(GET_STR_CONST(14), 2);
                        bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(30),  InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : null);
                        
                        errMsg = GMPUtils.getInstance().getErrorMessage(-1008);
                        bundles.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
                        bundles.putInt(GET_STR_CONST(71), -1008);
                        bundles.putInt(GET_STR_CONST(16), 0);
        	            bundles.putInt(GET_STR_CONST(15), -3);

                        try
                        {
                            bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                                Bundle.class
                            }).invoke(null, new Object[] {
                                bundles
                            });
                        }
                        catch(Exception ex1)
                        {
                        	err(TAG, "Error invoking reflex method " + ex1.getMessage());
                        }
                        
                        //Consume the item so it is not delivered
                        GMPUtils utils = GMPUtils.getInstance();
                        utils.consumePurchase(InAppBillingPlugin.getActivityContext(), purchase, null);
                    }
                    else{
                        logDebug(TAG, "Addind owned item in the list");
                    	// The purchase is recorded before deliverItem so that a later isOwned or
                    	// requestSubscriptionReceipt call can find it by h().
                    	ownedItems.put(purchase.h(), purchase);
                    	GMPHelper.getInstance().deliverItem(purchase);
                    }
                }

                catch(JSONException jsonexception)
                {
                    logException(jsonexception);
                }
            }
		}
	};
	
	/**
	 * Handles each purchase from queryPurchases, issued after connecting and on resume. It
	 * resolves the configured item id, first from h() and then from the payload's replaced content
	 * id. When no item is found and the item list is still empty, it retries every 5000 ms. When
	 * paymentStatus is 3 it retries every 10000 ms unless the service is not loaded and both
	 * header constants are set. Otherwise it records the purchase and may deliver it again.
	 */
	BillingCallback ownedItemListener = new BillingCallback(){
		@Override
        public void onResult(final Bundle ex)
        {
            GMPPurchase purchase;
            String err;
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));

			logDump(TAG, rResult.getMessage());
            err = ex.getString("a7");
            String sigs = ex.getString("a8");
            logDump(TAG, err);
			if (rResult.isSuccess())
			{
                try 
                {
                    purchase = new GMPPurchase(err, sigs);
                    //check if the sku is on the list
                    ServerInfo serverinfo 	= getServerInfo();
                    // getItemId returns an empty value when h() is not a configured sku, which
                    // sends the code down the fallback and retry paths.
                    String item 	= serverinfo.getItemId(purchase.h()); 
                    // The payload is decoded the same way startPurchase encodes it: Base64 of
                    // DeveloperPayload.toString().
                    String decoded = new String(com.solsatra.android.ANMP.Gloft5DHM.iab.common.Base64.decode(purchase.a()));
                    DeveloperPayload payload =  new DeveloperPayload(decoded);

                    logDump(TAG, payload.toString());
                    logDump(TAG, item);
                    if(TextUtils.isEmpty(item))
                    {
                        if(!TextUtils.isEmpty(payload.getReplacedContentId()))
                        {
                        	logInfo(TAG, "Trying to get the item id using the replaced_content_id");
                            logEvent(5, 4, "Trying to get the item id using the replaced_content_id");
                            item = serverinfo.getItemId(payload.getReplacedContentId());
                            logDump(TAG, item);
                         }
                     }

                    if(TextUtils.isEmpty(item)) {
                    	logDebug(TAG, "Addind Owned item in the list");
                    	// The purchase is recorded even though no item was resolved, so
                    	// subscription and ownership checks still see it.
                    	ownedItems.put(purchase.h(), purchase);
                    	
                    	String managedValue = payload.getManaged();
                        // A managed value of "1" ends the handling with no retry. Any other value,
                        // empty included, continues to the item-list check.
                        if(!TextUtils.isEmpty(managedValue) && managedValue.equals("1")) {
                        	logInfo(TAG, "Item is managed, ignoring it");
                        	logEvent(2, 4, "Item is managed, ignoring it");
                        	return;
                        }
                    	//validate list counter here
                        serverinfo.refresh();
                        int listCounter = serverinfo.getItemCount();
                        // A count above 0 means the list is loaded, so waiting will not make the
                        // sku appear and both branches give up. Only a count of 0 falls through to
                        // the delayed retry. For example, a count of 12 returns here, while a
                        // count of 0 retries in 5000 ms.
                        if(listCounter > 0 && !TextUtils.isEmpty(payload.getReplacedContentId()))
                        {
                        	logWarning(TAG, "Items retrieved, but the sku: " + purchase.h() + " is not present, neither the replaced sku " + payload.getReplacedContentId());
                        	logEvent(2, 4, "Items retrieved, but the sku: " + purchase.h() + " is not present, neither the replaced sku " + payload.getReplacedContentId());
                            return;
                        }
                        else if(listCounter > 0){
                        	logWarning(TAG, "Items retrieved, but the sku: " + purchase.h() + " is not present and there is not replaced sku available");
                        	logEvent(2, 4, "Items retrieved, but the sku: " + purchase.h() + " is not present and there is not replaced sku available");
                            return;
                        }
                    	
                        // The retry count travels inside the callback Bundle under string constant
                        // 130 and defaults to 0. The new value goes on a copy, so the Bundle the
                        // caller passed is not changed in this branch.
                        final int retryCounter = ex.getInt(GET_STR_CONST(130), 0);

                        final Bundle bundles2 = new Bundle(ex);
                        bundles2.putInt(GET_STR_CONST(130), retryCounter + 1);
                        final BillingCallback callback = this;
                        //Creating a thread to retry purchase after a delay in time
                        Thread t = new Thread(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                    	logDebug(TAG, "Waiting to retry item delivery");
                                    	logEvent(2, 4, "Waiting to retry item delivery, no items retrieved by hestia...");
                                    	int startTime = 5000;
                                    	try {
                                    		Thread.sleep(startTime);
                                    	} catch (Exception e) {}
                                    	callback.onResult(bundles2);
                                    }
                                }
                        );
                        
                        //Retrying to deliver item
                        t.start();	

                    	// Refreshes the payment status before returning. This path does not depend
                    	// on it, but later callers read InAppBilling.paymentStatus.
                    	InAppBilling.getInstance().updateStatus();
                    	return;
                    }


                    InAppBilling.getInstance().updateStatus();
                    
                    // This is only reached with a resolved item. A status of 3 either drops the
                    // purchase or schedules a 10000 ms retry, and the decision depends on
                    // serviceLoaded and two constants read from InAppBilling.
                    if (InAppBilling.paymentStatus == 3)
                    {
                        final int retryCounter = ex.getInt(GET_STR_CONST(130), 0);
                        final String productIdDevice = GMPHelper.getProductIdHeader();
                        final String ecommerceTest = GMPHelper.getEcommerceUrl();
                        logDump(TAG, productIdDevice);
                        // The purchase is dropped without a retry only when all three conditions
                        // hold. If the service is loaded, or either constant is empty, the code
                        // retries instead.
                        if(!InAppBilling.getInstance().serviceLoaded && !TextUtils.isEmpty(productIdDevice) && !TextUtils.isEmpty(ecommerceTest)){
                        	err(TAG, "Freedom running detected, ignoring item delivered");
                        	logEvent(1, 3, "Freedom running detected, ignoring item delivered");
                        	return;
                        }
                        
                        // Unlike the branch above, this writes the incremented count into ex
                        // itself before copying it. Both the original and the copy then carry the
                        // new value.
                        ex.putInt(GET_STR_CONST(130), retryCounter + 1);
                        final Bundle bundles2 = new Bundle(ex);
                        final BillingCallback callback = this;
                        //Creating a thread to retry purchase after a delay in time
                        Thread t = new Thread(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                    	logDebug(TAG, "Waiting to retry item delivery, Freedom detected or service list not requested yet...");
                                    	logEvent(2, 4, "Waiting to retry item delivery, Freedom detected or service list not requested yet...");
                                    	int startTime = 10000;
                                    	try {
                                    		Thread.sleep(startTime);
                                    	} catch (Exception e) {}
                                    	callback.onResult(bundles2);
                                    }
                                }
                        );
                        //Retrying to deliver item
                        t.start();
                    	return;
                    }
                    
                    logDump(TAG, purchase.h());
                    logDump(TAG, item);
                    if (!TextUtils.isEmpty(item)) {
                    	logDebug(TAG, "Adding Owned item in the list");
                    	ownedItems.put(purchase.h(), purchase);

                    	// These static fields are what deliverItem and the other reports read, so
                    	// they are set before any resend.
                    	InAppBilling.itemId = item;
                    	InAppBilling.purchaseToken = purchase.f();

                    	serverinfo.refresh();
                    	serverinfo.setCurrentItem(item);
                    	
                    	// Only items whose attributes 82 and 83 are both "0" are resent, and only
                    	// when f() is non-empty. Restorable items and subscriptions are recorded
                    	// but not reported on this path.
                    	if(canResendPending(item) && !TextUtils.isEmpty(purchase.f())) {
                    		logInfo(TAG, "Resending pending owned item to notification");
                    		logEvent(2, 4, "Resending pending owned item to notification");
                    		deliverItem(purchase);
                    		return;
                    	}
                    }
                } catch (Exception e) {
                	logException(e);
                }
			}
		}
	};
	
	/**
	 * Works like ownedItemListener with three differences. Purchases older than 1,200,000 ms are
	 * skipped. A payment status of 3 drops the purchase with no retry. Any resolved item is
	 * delivered whatever its attributes.
	 */
	BillingCallback redeemListener = new BillingCallback(){
		@Override
        public void onResult(Bundle ex)
        {
            
            GMPPurchase purchase;
            String err;
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
			
			logDump(TAG, rResult.getMessage());
            err = ex.getString("a7");
            String sigs = ex.getString("a8");
            logDump(TAG, err);
			if (rResult.isSuccess()) {
                try {
                	purchase = new GMPPurchase(err, sigs);
                	
                    long now = System.currentTimeMillis();
                    // The value of e() is taken from the current time in milliseconds. For
                    // example, a value from 1,000,000 ms ago is processed, while one from
                    // 1,500,000 ms ago is above the 1,200,000 limit and skipped.
                    long diff = now - purchase.e();

                    // Only purchases made in the last 20 minutes are handled here
                    if(Long.valueOf(diff) > 1200000L)
                    {     
						logWarning(TAG, "Ignoring item, Only redeemed items allowed");
                        return;
                    }
                    
                    //check if the sku is on the list
                    ServerInfo serverinfo 	= getServerInfo();
                    String item 	= serverinfo.getItemId(purchase.h()); 
                    String decoded = new String(com.solsatra.android.ANMP.Gloft5DHM.iab.common.Base64.decode(purchase.a()));
                    DeveloperPayload payload =  new DeveloperPayload(decoded);

                    logDump(TAG, payload.toString());
                    logDump(TAG, item);
                    if(TextUtils.isEmpty(item))
                    {
                        if(!TextUtils.isEmpty(payload.getReplacedContentId()))
                        {
							logInfo(TAG, "Trying to get the item id using the replaced_content_id");
							logEvent(5, 4, "Trying to get the item id using the replaced_content_id");
                            item = serverinfo.getItemId(payload.getReplacedContentId());
                            logDump(TAG, item);
                         }
                     }

                    if(TextUtils.isEmpty(item)) {
                    	// Recorded before the managed and list checks, matching ownedItemListener,
                    	// so an unresolved purchase is still counted as owned.
                    	ownedItems.put(purchase.h(), purchase);
                    	
                    	String managedValue = payload.getManaged();
                        if(!TextUtils.isEmpty(managedValue) && managedValue.equals("1")) {
                        	logInfo(TAG, "Item is managed, ignoring it");
                        	logEvent(2, 4, "Item is managed, ignoring it");
                        	return;
                        }
                    	
                        //validate list counter here
                        serverinfo.refresh();
                        int listCounter = serverinfo.getItemCount();
                        if(listCounter > 0 && !TextUtils.isEmpty(payload.getReplacedContentId()))
                        {
                        	logWarning(TAG, "Items retrieved, but the sku: " + purchase.h() + " is not present, neither the replaced sku " + payload.getReplacedContentId());
                        	logEvent(2, 4, "Items retrieved, but the sku: " + purchase.h() + " is not present, neither the replaced sku " + payload.getReplacedContentId());
                            return;
                        }
                        else if(listCounter > 0){
                        	logWarning(TAG, "Items retrieved, but the sku: " + purchase.h() + " is not present and there is not replaced sku available");
                        	logEvent(2, 4, "Items retrieved, but the sku: " + purchase.h() + " is not present and there is not replaced sku available");
                            return;
                        }
                    	
                        final int retryCounter = ex.getInt(GET_STR_CONST(130), 0);

                        // The retry Bundle is a copy of ex with the incremented count under
                        // constant 130. It is replayed on a new thread after 5000 ms, and the
                        // count is never capped.
                        ex.putInt(GET_STR_CONST(130), retryCounter + 1);
                        final Bundle bundles2 = new Bundle(ex);
                        final BillingCallback callback = this;
                        //Creating a thread to retry purchase after a delay in time
                        Thread t = new Thread(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                    	logDebug(TAG, "Waiting to retry item delivery");
										logEvent(2, 4, "Waiting to retry item delivery, no items retrieved by hestia...");
                                    	int startTime = 5000;
                                    	try {
                                    		Thread.sleep(startTime);
                                    	} catch (Exception e) {}
                                    	callback.onResult(bundles2);
                                    }
                                }
                        );
                        
                        //Retrying to deliver item
                        t.start();
                    	InAppBilling.getInstance().updateStatus();
                    	return;
                    }


                    InAppBilling.getInstance().updateStatus();
                    
                    if (InAppBilling.paymentStatus == 3)
                    {
						err(TAG, "Freedom running detected, ignoring item delivered");
						logEvent(1, 3, "Freedom running detected, ignoring item delivered");
                    	return;
                    }
                    
                    logDump(TAG, purchase.h());
                    logDump(TAG, item);
                    if (!TextUtils.isEmpty(item)) {
                    	logDebug(TAG, "Adding Owned item in the list");
                    	ownedItems.put(purchase.h(), purchase);

                    	InAppBilling.itemId = item;
                    	InAppBilling.purchaseToken = purchase.f();
                    	
                    	serverinfo.refresh();
                    	serverinfo.setCurrentItem(item);
                    	
                    	logInfo(TAG, "Delivering redeemed item");
						logEvent(2, 4, "Delivering redeemed item");
                        // Delivered without the canResendPending test that ownedItemListener
                        // applies. deliverItem's order-id lock still blocks a second report of the
                        // same order.
                        deliverItem(purchase);
                    }
                } catch (Exception e) {
                	logException(e);
                }
			}
		}
	};
	
	/**
	 * Handles each purchase returned by restoreTransactions, for both in-app items and
	 * subscriptions. A payment status of 3 gets one delayed retry before the purchase is dropped.
	 * A restorable item or subscription is reported with value 6 under key 14. Other resolved
	 * items may be delivered again. An unresolved purchase is handled by the managed flag in its
	 * payload.
	 */
	BillingCallback restoreListener = new BillingCallback(){
		@Override
        public void onResult(Bundle ex)
        {
            GMPPurchase purchase;
            Bundle bundles;
            String err;
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
			
			logDump(TAG, rResult.getMessage());
            err = ex.getString("a7");
            String sigs = ex.getString("a8");
            logDump(TAG, err);
			if (rResult.isSuccess())
			{
                try 
                {
                    purchase = new GMPPurchase(err, sigs);
                    //check if the sku is on the list
                    ServerInfo serverinfo 	= getServerInfo();
                    // Unlike the other query listeners, this one does not fall back to the
                    // replaced content id. An unmatched h() goes to the managed-payload branch
                    // below.
                    String item 	= serverinfo.getItemId(purchase.h()); 

                    InAppBilling.getInstance().updateStatus();
                    if(InAppBilling.paymentStatus == 3) {
                        //Retry once after a delay
                        final int retryCounter = ex.getInt(GET_STR_CONST(130), 0);
                        // The retry happens only once. For example, the first call sees 0, stores
                        // 1 and retries after 10000 ms. The retry then sees 1 and logs that the
                        // purchase is ignored.
                        if(retryCounter == 0)
                        {
                            ex.putInt(GET_STR_CONST(130), retryCounter + 1);
                            final Bundle bundles2 = new Bundle(ex);
                            final BillingCallback callback = this;
                            Thread t = new Thread(
                                    new Runnable() {
                                        public void run() {
                                            logDebug(TAG, "Waiting to retry item restore, Freedom detected or service list not requested yet...");
                                            logEvent(2, 4, "Waiting to retry item restore, Freedom detected or service list not requested yet...");
                                            int startTime = 10000;
                                            try {
                                                Thread.sleep(startTime);
                                            } catch (Exception e) {
                                            }
                                            callback.onResult(bundles2);
                                        }
                                    }
                            );
                            //Retrying item delivery
                            t.start();
                        } else {
							err(TAG, "Freedom running detected, ignoring item delivered");
							logEvent(1, 3, "Freedom running detected, ignoring item delivered");
                        }
                        return;
                    }
                    
                    if (!TextUtils.isEmpty(item)) {
                    	// Generating the restore for the item
                    	InAppBilling.itemId = item;
                    	
                    	serverinfo.refresh();
                    	serverinfo.setCurrentItem(item);
                    	
                    	//Restore Item
                    	if(isRestorable(item) || isSubscription(item)) 
                    	{
                    		// Same "first|second" form that consumeProduct splits on "|" to get
                    		// the order id and token.
                    		String tempsku = purchase.b() + "|" + purchase.f();
		                	
                    		logInfo(TAG, "Restore item sku '" + item + "'");
                    		logEvent(5, 4, "Restore item sku '" + item + "'");
               
            				// ex can be cleared here because the retry path that copies it has
            				// already returned, and its fields were read above.
            				bundles = ex;
	    		            bundles.clear();
	    		            bundles.putInt(GET_STR_CONST(14), 6);

	    		            // Restore reports use empty byte arrays for missing strings, where the
	    		            // error reports above send null.
	    		            byte[] tempsxml = new String().getBytes();
	    		            bundles.putByteArray(GET_STR_CONST(19),InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : tempsxml);
	    		            bundles.putByteArray(GET_STR_CONST(20), purchase.h() != null ? purchase.h().getBytes() : tempsxml);
	    		            bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : tempsxml);
	    		            bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsxml);
	    		            bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsxml);

	    		            // Most fields come from the purchase, and the value under key 21 is a
	    		            // fixed string constant. The c() and g() strings are dereferenced
	    		            // directly, so a null in either is caught by the outer handler and the
	    		            // report is skipped.
	    		            bundles.putByteArray(GET_STR_CONST(21), GET_STR_CONST(102).getBytes());
	    		            bundles.putLong(GET_STR_CONST(28), purchase.e());
                            tempsxml = tempsku.getBytes();
                            bundles.putByteArray(GET_STR_CONST(31), tempsxml);
	    		            bundles.putInt(GET_STR_CONST(16), 2);
	    		            bundles.putByteArray(GET_STR_CONST(73), purchase.c().getBytes());
	    				    bundles.putByteArray(GET_STR_CONST(74), purchase.g().getBytes());
	    				    bundles.putInt(GET_STR_CONST(15), 2);
	    		            
	    	    		    try {
    	    					bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
    	    						Bundle.class
    	    	                }).invoke(null, new Object[] {
    	    	                    bundles
    	    	                });
    	    				} catch (Exception exception) {
								err(TAG, "D: Error invoking reflex method " + exception.getMessage());
			                }
                    	}
                    	else if(canResendPending(item) && !TextUtils.isEmpty(purchase.f())) 
                    	{
                    		logInfo(TAG, "Resending pending owned item to notification");
                    		logEvent(2, 4, "Resending pending owned item to notification");
                    		deliverItem(purchase);
                    	}
                    }
                    else
                    {
                    	//In case the item id is null, checking if this is a managed item
                        logInfo(TAG, "The item id was not found in the item array, checking if is managed");
                        logEvent(2, 4, "The item id was not found in the item array, checking if is managed");
                    	// With no configured item, only the purchase's own payload can mark it as
                    	// managed.
                    	String dataBase64 = new String(com.solsatra.android.ANMP.Gloft5DHM.iab.common.Base64.decode(purchase.a()));
                    	DeveloperPayload payload = new DeveloperPayload(dataBase64);
                    	
                    	String managedValue = payload.getManaged();
                    	logDump(TAG, managedValue);
                		
                    	//Restore managed items
                    	if(!TextUtils.isEmpty(managedValue) && managedValue.equals("1")) 
                    	{
                    		String tempsku = purchase.b() + "|" + purchase.f();
                    		logInfo(TAG, "Restore item TP Sku '" + purchase.h() + "'");
                    		logEvent(5, 4, "Restore item sku '" + item + "'");
    		            	
                			bundles = ex;
    	    		        bundles.clear();
    	    		        bundles.putInt(GET_STR_CONST(14), 6);

    	    		        byte[] abyte1 = new String().getBytes();
    	    		        bundles.putByteArray(GET_STR_CONST(19), abyte1);
    	    		        bundles.putByteArray(GET_STR_CONST(20), purchase.h() != null ? purchase.h().getBytes() : abyte1);
    	    		        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : abyte1);
    	    		        bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : abyte1);
    	    		        bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : abyte1);
    	    		        
    	    		        bundles.putByteArray(GET_STR_CONST(21), GET_STR_CONST(102).getBytes());
    	    		        bundles.putLong(GET_STR_CONST(28), purchase.e());
    	    		        bundles.putByteArray(GET_STR_CONST(31), tempsku.getBytes());
    	    		        bundles.putInt(GET_STR_CONST(16), 2);
    	    		        bundles.putByteArray(GET_STR_CONST(73), purchase.c().getBytes());
    	    				bundles.putByteArray(GET_STR_CONST(74), purchase.g().getBytes());
    	    				bundles.putInt(GET_STR_CONST(15), 2);

    	    		        try {
    	    					bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
    	    						Bundle.class
    	    	                }).invoke(null, new Object[] {
    	    	                    bundles
    	    	                });
    	    				} catch (Exception exception) {
								err(TAG, "D: Error invoking reflex method " + exception.getMessage());
							}
                		}
                    	//Resend pending item to notification
                    	else if(!TextUtils.isEmpty(managedValue) && managedValue.equals("0") && !TextUtils.isEmpty(purchase.f())) 
                    	{
                    		logInfo(TAG, "Resending pending owned item to notification");
                    		logEvent(2, 4, "Resending pending owned item to notification");
                    		deliverItem(purchase);
                    	}
                    } 
                } catch (Exception e) {
                	logException(e);
                }
			}
		}
	};
	
	/**
	 * Checks the owned-purchase query that purchaseListener starts after an already-owned answer.
	 * A payment status of 3 consumes the purchase. A purchase whose item matches pendingSku is
	 * restored or resent, and pendingSku is cleared. If no match is found and the "b4" and "b5"
	 * values are equal, error -1009 is reported. A failed query reports its own response code.
	 */
	BillingCallback ownedCheckListener = new BillingCallback(){
		
		@Override
        public void onResult(Bundle ex)
        {
            GMPPurchase purchase;
            Bundle bundles;
            String err;
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
			
			logDump(TAG, rResult.getMessage());
            err = ex.getString("a7");
            String sigs = ex.getString("a8");
            // Only compared with each other below, and both tests also require pendingSku to still
            // be set.
            int decorate = ex.getInt("b4");
            int decorated = ex.getInt("b5");
            logDump(TAG, err);
            logDump(TAG, sigs);

			if (rResult.isSuccess())
			{
                try
                {
                    purchase = new GMPPurchase(err, sigs);
                    ServerInfo serverinfo = getServerInfo();
                    String item = serverinfo.getItemId(purchase.h());
                    InAppBilling.getInstance().updateStatus();
                    //Consuming the item here
                    if (InAppBilling.paymentStatus == 3) {
						err(TAG, "Freedom running detected, Consuming item to avoid delivering...");
						logEvent(1, 3, "Freedom running detected, Consuming item to avoid delivering...");
                        
                        GMPUtils utils = GMPUtils.getInstance();
                        // The purchase is consumed, and the method returns without recording the
                        // purchase or reporting to the game.
                        utils.consumePurchase(InAppBillingPlugin.getActivityContext(), purchase, null);  
                    	return;
                    }

                    if (!TextUtils.isEmpty(item)) {
                        InAppBilling.itemId = item;

                        logDump(TAG, pendingSku);
                        logDump(TAG, item);
                        // pendingSku holds an item id, set from InAppBilling.itemId, so it is
                        // compared against the resolved item rather than against h().
                        if(!TextUtils.isEmpty(pendingSku) && item.equals(pendingSku)) {
                            logDebug(TAG, "Addind owned item in the list, from an already owned flow");
                            ownedItems.put(purchase.h(), purchase);                           
                            // Cleared on the first match, so another purchase for the same item
                            // later in the query does not match again.
                            pendingSku = null;
                            // Restorable items get a restore report. Otherwise, items that pass
                            // canResendPending with a non-empty f() are delivered. A matched item
                            // that is neither gets no report.
                            if(isRestorable(item)){
                            	String tempsku = purchase.b() + "|" + purchase.f();
                            	logInfo(TAG, "Restore item sku '" + item + "'");
                            	logEvent(5, 4, "Restore item sku '" + item + "'");
                            	
    	                        bundles = ex;
            	    		     bundles.clear();
            	    		     bundles.putInt(GET_STR_CONST(14), 6);
            	    		    
            	    		     byte[] abyte1 = (new String()).getBytes();
            	    		     bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : abyte1);
            	    		     bundles.putByteArray(GET_STR_CONST(20), purchase.h() != null ? purchase.h().getBytes() : abyte1);
            	    		     bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : abyte1);
            	    		     bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : abyte1);
            	    		     bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : abyte1);
            	    		     bundles.putByteArray(GET_STR_CONST(21), GET_STR_CONST(102).getBytes());
            	    		     bundles.putLong(GET_STR_CONST(28), purchase.e());
            	    		     bundles.putByteArray(GET_STR_CONST(31), tempsku.getBytes());
            	    		     bundles.putInt(GET_STR_CONST(16), 2);
            	    		     bundles.putByteArray(GET_STR_CONST(73), purchase.c().getBytes());
            	    		     bundles.putByteArray(GET_STR_CONST(74), purchase.g().getBytes());
            	    		     bundles.putInt(GET_STR_CONST(15), 2);
            	    		     
            	    		     try {
            	    			    bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
            	    		            Bundle.class
            	    		         }).invoke(null, new Object[] {
            	    		                bundles
            	    		            });
            	    		     } catch (Exception exception) {
										err(TAG, "D: Error invoking reflex method " + exception.getMessage());
            	    		     }
                            }
                            else if(canResendPending(item) && !TextUtils.isEmpty(purchase.f())) {
                                logInfo(TAG, "Resending pending owned item to notification");
                                logEvent(2, 4, "Resending pending owned item to notification");
                                deliverItem(purchase);
                            }
                        } 
                        else if(!TextUtils.isEmpty(pendingSku) && decorate == decorated)
                        {
                            logWarning(TAG, "Item already owned not present in QueryPurchases");

                            bundles = ex;
                            bundles.clear();
                            bundles.putInt(GET_STR_CONST(14), 2);
                            bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : null);
                            bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : null);
                            bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : null);
                            bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : null);

                            String errMsg = GMPUtils.getInstance().getErrorMessage(-1009);
                            bundles.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
                            bundles.putInt(GET_STR_CONST(71), -1009);

                            bundles.putInt(GET_STR_CONST(16), 3);
                            bundles.putInt(GET_STR_CONST(15), -3);

                            try
                            {
                                bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                                    Bundle.class
                                }).invoke(null, new Object[] {
                                    bundles
                                });
                            }
                            catch(Exception e)
                            {
                            	err(TAG, "Error invoking reflex method " + e.getMessage());
                            }
                        } 
                        else
                        {
                            logInfo(TAG, "Item filtered, must not be delivered when 'You already own this item' is received");
                            logEvent(2, 4, "Item filtered, must not be delivered when 'You already own this item' is received");
                        }
                    } 
                    else if(!TextUtils.isEmpty(pendingSku) && decorate == decorated)
                    {
                        logWarning(TAG, "Item already owned not present in QueryPurchases");

                        bundles = ex;
                        bundles.clear();
                        bundles.putInt(GET_STR_CONST(14), 2);
                        bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : null);
                        bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : null);

                        String errMsg = GMPUtils.getInstance().getErrorMessage(-1009);
                        bundles.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
                        bundles.putInt(GET_STR_CONST(71), -1009);

                        bundles.putInt(GET_STR_CONST(16), 3);
                        bundles.putInt(GET_STR_CONST(15), -3);

                        try
                        {
                            bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                                Bundle.class
                            }).invoke(null, new Object[] {
                                bundles
                            });
                        }
                        catch(Exception e)
                        {
                        	err(TAG, "Error invoking reflex method " + e.getMessage());
                        }
                    }
                    else
                    {
                        logInfo(TAG, "Item not found in Hestia Config");
                        logEvent(2, 4, "Item not found in Hestia Config");
                    }
                }
                catch(Exception e)
                {
                	logException(e);
                }
			}
			else
			{
				// Any unsuccessful query result reports GMPUtils's message for that response code,
				// with 3 under key 16 and -3 under key 15.
				bundles = ex;
	            bundles.clear();
	            bundles.putInt(GET_STR_CONST(14), 2);
	            bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : null);
	            bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : null);
				bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : null);
				bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : null);
	            
	            String errMsg = GMPUtils.getInstance().getErrorMessage(rResult.responseCode);
	            bundles.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
	            bundles.putInt(GET_STR_CONST(71), rResult.responseCode);
	            
	            bundles.putInt(GET_STR_CONST(16), 3);
    	        bundles.putInt(GET_STR_CONST(15), -3);
	            
	            try
	            {
	                bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
	                    Bundle.class
	                }).invoke(null, new Object[] {
	                    bundles
	                });
	            }
	            catch(Exception e)
	            {
	            	err(TAG, "Error invoking reflex method " + e.getMessage());
	            }
			}
		}
	};
	
	@Override
	public void notifyPostNativePause(){
		logInfo(TAG, "notifyPostNativePause");
	}
	
	/**
	 * Re-checks owned purchases when the game resumes. It stops early when there is no ServerInfo
	 * or its refreshed item list is empty, and it queries only when GMPUtils is ready.
	 */
	@Override
	public void notifyPostNativeResume(){
		logInfo(TAG, "notifyPostNativeResume");
		
		ServerInfo gmpserverinfo = getServerInfo();
		if(gmpserverinfo == null) {
			return;
		}
		
		gmpserverinfo.refresh();
		
		//Item list not yet set for this app
		if(gmpserverinfo.getItemCount() == 0) {
			return;
		}
		
		GMPUtils utils = GMPUtils.getInstance();
		if(utils.isReady()){
			// A purchase update since the last resume means fresh data already arrived through
			// onPurchasesUpdated, so this query is skipped once.
			if(!purchasesUpdated){
				utils.queryPurchases(InAppBillingPlugin.getActivityContext(), ownedItemListener);
			}
		}
		
		// Reset on every path past the empty-list check, so the skip lasts for at most one resume.
		purchasesUpdated = false;
	}

	/**
	 * Fed by the "subs" query that utilsListener issues. It adds a subscription purchase to
	 * ownedItems only if its key is absent and j() returns true. It never reports to the game.
	 * requestSubscriptionData and requestSubscriptionReceipt read what it stores.
	 */
	BillingCallback subscriptionListener = new BillingCallback(){
		

			@Override
	        public void onResult(Bundle ex)
	        {
	        	GMPResult _lresult;
	            GMPPurchase purchase;
	            String err;
				_lresult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
				
				logDump(TAG, _lresult.getMessage());
	            err = ex.getString("a7");
	            String sigs = ex.getString("a8");
	            logDump(TAG, err);
	            logDump(TAG, sigs);

				if (_lresult.isSuccess())
				{
					try
					{
						purchase = new GMPPurchase(err, sigs);
						// An existing entry, from a purchase or an earlier query, is kept rather
						// than overwritten.
						if(ownedItems.containsKey(purchase.h())) {
							logDebug(TAG, "Subscription is already in the list");
						}else if(purchase.j()) {
							logDebug(TAG, "Addind Subscription in the list");
							ownedItems.put(purchase.h(), purchase);
						}
					}
					catch(Exception e)
					{
						err(TAG, "Error creating purchase object");
						logException(e);
					}
				}
		}
	};
	
	/**
	 * Reports the result of consumeToken to the game with value 15 under key 14. The string read
	 * under constant 33 is sent only on success. A failure sends an empty byte array.
	 */
	BillingCallback consumeListener = new BillingCallback(){
		
		@Override
        public void onResult(Bundle ex)
        {
            Bundle bundles;
            String err;
			GMPResult rResult = new GMPResult(ex.getInt("a4"), ex.getString("a5"));
			
			logDump(TAG, rResult.getMessage());
            // Read before bundles.clear(), because bundles and ex are the same object.
            err = ex.getString(GET_STR_CONST(33));
            logDump(TAG, err);

			bundles = ex;
			bundles.clear();
	        bundles.putInt(GET_STR_CONST(14), 15);
	        
	        byte[] tempsigs = new String().getBytes();
	        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : tempsigs);
			bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsigs);
			bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsigs);
	        
	        bundles.putInt(GET_STR_CONST(16), 1);
			bundles.putByteArray(GET_STR_CONST(15), rResult.isSuccess() ?  err.getBytes() : tempsigs);
			try {
				bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
	                     Bundle.class
	               }).invoke(null, new Object[] {
	                    bundles
	               });
	        } catch (Exception exception) {
				err(TAG, "A: Error invoking reflex method " + exception.getMessage());
			}
        }
    };
    
    /////////////////////////////////////////////////////////
  	//
  	// Google SPECIFIC FUNCTIONS
  	//
  	/////////////////////////////////////////////////////////
    // Class names for the reflection calls come from InAppBilling's tables
    static String GET_FQCN(int fqcnId)
    {
        return InAppBilling.getConstant(5, fqcnId);
    }

    private static String getEcommerceUrl()
    {
        // Constant table 23, entry 2. Only tested for emptiness in ownedItemListener.
        return InAppBilling.getConstant(23, 2);
    }

    private static String getProductIdHeader()
    {
        // Constant table 21, entry 4. Also only tested for emptiness, together with
        // getEcommerceUrl.
        return InAppBilling.getConstant(21, 4);
    }

    // Bundle keys and method names come from InAppBilling's tables
    static String GET_STR_CONST(int stringId)
    {
        return InAppBilling.getConstant(0, stringId);
    }

    // Logging is disabled in this build
    static final void err(String tag, String msg)
    {
    }

    private static final void logException(Exception ex)
    {
    }

    private static final void logDebug(String tag, String msg)
    {
    }

    private static final void logInfo(String tag, String msg)
    {
    }
    
    private static final void logWarning(String tag, String msg)
    {
    }

    private static final void logEvent(int level, int category, String msg)
    {
    }

    /**
     * Forwards to logDebug, which is empty, but callers still build their message strings before
     * the call.
     */
    private static final void logDump(String tag, String msg)
    {
    	logDebug(tag, msg);
    }
	
	/**
	 * Builds a JSON report of the owned purchases whose sku maps to a configured subscription, and
	 * sends it with value 17 under key 14. The status under string constant 85 is 1 when at least
	 * one subscription is included and -3 otherwise. For example, two owned purchases of which one
	 * is a subscription give an array of one receipt and status 1.
	 */
	@Override
	public void requestSubscriptionData(){
		logDump(TAG, "requestSubscriptionData");
		ServerInfo serverinfo = getServerInfo();
		serverinfo.refresh();
		JSONObject json = new JSONObject();
    	JSONArray array = new JSONArray();
		try {
			if(!ownedItems.isEmpty())
			{
				Iterator<Map.Entry<String, GMPPurchase>> it = ownedItems.entrySet().iterator();

				// Set to 1 first and overwritten with -3 below if no purchase qualifies, so an
				// empty array is never sent.
				json.put(GET_STR_CONST(85), 1);

				while (it.hasNext())
				{
					GMPPurchase p = (GMPPurchase) it.next().getValue();

					logDump(TAG, p.h());
					try
					{
						if(isSubscriptionInList(p.h())){
							// c() must hold JSON text. A purchase whose text fails to parse is
							// skipped, and the loop continues with the rest.
							array.put(new JSONObject(p.c()));
						}
					}
					catch (JSONException e){
						logException(e);
					}
				}

				if(array.length()>0){
					json.put(GET_STR_CONST(84), array);
				} else {
					json.put(GET_STR_CONST(85), -3);
				}
			}
			else{
				json.put(GET_STR_CONST(85), -3);
			}
		}
		catch (JSONException e) {
			logException(e);
		}
		String receipt = json.toString();
		logDump(TAG, receipt);

		Bundle bundles = new Bundle();
        bundles.putInt(GET_STR_CONST(14), 17);

        byte[] tempsigs = new String().getBytes();
        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : tempsigs);
		bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsigs);
		bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsigs);

		bundles.putInt(GET_STR_CONST(16), 2);
		bundles.putByteArray(GET_STR_CONST(15), receipt.getBytes());
		try {
			bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                 Bundle.class
           }).invoke(null, new Object[] {
                bundles
           });
		} catch (Exception exception) {
			err(TAG, "Error invoking reflex method " + exception.getMessage());
		}		
	}
	
	/**
	 * Sends the receipt of one subscription with value 16 under key 14. The receipt is c() parsed
	 * into JSON under string constant 83, with status 1. Status -3 is sent when the item is not
	 * owned or not a subscription.
	 */
	@Override
	public void requestSubscriptionReceipt(String sku)
	{
		serverInfo.refresh();
		// Must come before isOwned and getCurrentSku, because the ownership check looks up
		// ownedItems by the current sku, not by the sku argument.
		serverInfo.setCurrentItem(sku);
		
		JSONObject json = new JSONObject();
		try {
			if(isOwned(sku)){
				if(isSubscription(sku)) {
					String orderId = serverInfo.getCurrentSku();
					GMPPurchase p = ownedItems.get(orderId);
					JSONObject obj = new JSONObject(p.c());
					json.put(GET_STR_CONST(83), obj);
					json.put(GET_STR_CONST(85), 1);
				}
				else{
					json.put(GET_STR_CONST(85), -3);
				} 
			}
			else{
				json.put(GET_STR_CONST(85), -3);
			}
		}
		catch (JSONException e) {
			logException(e);
		}
		String receipt = json.toString();
		logDump(TAG, receipt);

		Bundle bundles = new Bundle();
        bundles.putInt(GET_STR_CONST(14), 16);

        byte[] tempsigs = new String().getBytes();
        bundles.putByteArray(GET_STR_CONST(29), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : tempsigs);
		bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsigs);
		bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsigs);

		bundles.putInt(GET_STR_CONST(16), 1);
		bundles.putByteArray(GET_STR_CONST(15), receipt.getBytes());
		try {
			bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                 Bundle.class
           }).invoke(null, new Object[] {
                bundles
           });
		} catch (Exception exception) {
			err(TAG, "Error invoking reflex method " + exception.getMessage());
		}
	}
	
	//Checking if the item is already owned, NO -> startPurchase
	@Override
	public boolean requestPurchase(String sku){
		// The current item is set first, because checkOwnedItem and startPurchase both read
		// getCurrentSku. The method returns true whether it restored, started a purchase or
		// consumed.
		serverInfo.refresh();
		serverInfo.setCurrentItem(sku);

		if(!checkOwnedItem(sku, true)) {
			startPurchase();
		}
		
		return true;
	}

	//Perfoming Purchase flow for an specific item
	private void startPurchase() {
		logDebug(TAG, "performPurchaseRequest ");
		// The sku sent to the store comes from the current item, and the payload fields come from
		// InAppBilling.itemId. Both must point at the same item, which requestPurchase ensures.
		String vOrderId = serverInfo.getCurrentSku();
		String extraData = serverInfo.getItemValue(InAppBilling.itemId, GET_STR_CONST(62));
		String tpData = serverInfo.getItemAttribute(InAppBilling.itemId, GET_STR_CONST(82));
		String managedData = serverInfo.getItemAttribute(InAppBilling.itemId, GET_STR_CONST(83));

		logEvent(5, 4, "Starting request for item[" + vOrderId + "]");

		// Fall back to the item id when no sku is set
		if(TextUtils.isEmpty(vOrderId)) {
			vOrderId = InAppBilling.itemId;
		}

        // The listeners later decode this Base64 payload to read the managed flag and replaced
        // content id from purchases.
        DeveloperPayload payload = new DeveloperPayload(extraData, tpData, managedData);
        logDump(TAG, payload.toString());
        String base64 = Base64.encode(payload.toString().getBytes());
        GMPUtils utils = GMPUtils.getInstance();
    	// The outcome arrives at purchaseListener.
    	utils.launchPurchaseFlow(InAppBillingPlugin.getActivityContext(), vOrderId, purchaseListener, base64);
	}

	/* Verify if the item is owned
	 */
	private boolean isOwned(String sku){
		return checkOwnedItem(sku, false);
	}
	
	/**
	 * Returns true when the current sku of a restorable or subscription item is in ownedItems.
	 * With restore set, it also re-reports the purchase to the game. With a payment status of 3,
	 * it consumes the purchase and returns false, so requestPurchase goes on to startPurchase. An
	 * exception while restoring also ends in false.
	 */
	private boolean checkOwnedItem(String sku, boolean restore){
		// Only restorable items and subscriptions are checked against the owned list
		if(isRestorable(sku) || isSubscription(sku)) {
			logDebug(TAG, "Item is a subscription or a managed item, checking if is owned...");
            String orderId = serverInfo.getCurrentSku(); // orderId is the sku
            if(ownedItems.containsKey(orderId)) {
				// requestPurchase passes true, so an owned item is reported again instead of
				// bought. isOwned passes false and only wants the answer.
				if(restore) {
					logDebug(TAG, "The item is owned by the user, delivering it again");
					try {
						GMPPurchase purchase = ownedItems.get(orderId);
						
						ServerInfo serverinfo 	= getServerInfo();
						
				        InAppBilling.getInstance().updateStatus();
				        if(InAppBilling.paymentStatus == 3) {
							err(TAG, "Freedom running detected, Consuming item to avoid delivering...");
			                logEvent(1, 3, "Freedom running detected, Consuming item to avoid delivering...");
				                
			                //First consume the item
			                GMPUtils utils = GMPUtils.getInstance();
			                utils.consumePurchase(InAppBillingPlugin.getActivityContext(), purchase, null);  
				        	return false;
			            }
				        
                    	String tempsku = purchase.b() + "|" + purchase.f();
                    	logInfo(TAG, "Restoring owned item sku '" + sku + "'");
                    	logEvent(5, 4, "Restoring owned item sku '" + sku + "'");
            	    	
                    	Bundle bundles = new Bundle();
    	    		     bundles.clear();
    	    		     bundles.putInt(GET_STR_CONST(14), 6);
    	    		    
    	    		     byte[] abyte1 = (new String()).getBytes();
    	    		     bundles.putByteArray(GET_STR_CONST(19), InAppBilling.itemId != null ? InAppBilling.itemId.getBytes() : abyte1);
    	    		     bundles.putByteArray(GET_STR_CONST(20), purchase.h() != null ? purchase.h().getBytes() : abyte1);
    	    		     bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : abyte1);
    	    		     bundles.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : abyte1);
    	    		     bundles.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : abyte1);
    	    		     bundles.putByteArray(GET_STR_CONST(21), GET_STR_CONST(102).getBytes());
    	    		     bundles.putLong(GET_STR_CONST(28), purchase.e());
    	    		     bundles.putByteArray(GET_STR_CONST(31), tempsku.getBytes());
    	    		     bundles.putInt(GET_STR_CONST(16), 2);
    	    		     bundles.putByteArray(GET_STR_CONST(73), purchase.c().getBytes());
    	    		     bundles.putByteArray(GET_STR_CONST(74), purchase.g().getBytes());
    	    		     bundles.putInt(GET_STR_CONST(15), 2);
    	    		     
    	    		     try {
    	    			    bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
    	    		            Bundle.class
    	    		         }).invoke(null, new Object[] {
    	    		                bundles
    	    		            });
    	    		     } catch (Exception exception) {
										err(TAG, "D: Error invoking reflex method " + exception.getMessage());
    	    		     }
                           
    	    		     // True tells requestPurchase not to start a purchase flow.
    	    		     return true;
					}
					catch(Exception e) {
						logException(e);
					}
				}
				else {
					return true;
                }
			}
		}
		
		return false;
	}
	
	/**
	 * Both queries report to restoreListener, once for each purchase. The method returns true
	 * before any result arrives.
	 */
	@Override
	public boolean restoreTransactions(){
		logInfo(TAG, "Restore Transactions started");
		logEvent(5, 4, "Restore Transactions and subscriptions started");
		//requesting restore here
		
		GMPUtils utils = GMPUtils.getInstance();
		utils.queryPurchases(InAppBillingPlugin.getActivityContext(), restoreListener);
		utils.queryPurchasesOfType(InAppBillingPlugin.getActivityContext(), restoreListener, "subs");
		return true;
	}
	
	/**
	 * The outcome is reported by consumeListener.
	 */
	@Override
	public void consumeItem(String token){
		GMPUtils utils = GMPUtils.getInstance();
		serverInfo.refresh();
		utils.consumeToken(InAppBillingPlugin.getActivityContext(), consumeListener, token);
	}
	
	/**
	 * Accepts either "orderId|token" or a bare order id. For example, "A|B" gives order A and
	 * token B, while "A" has no token and consumes nothing. The purchase is not looked up by the
	 * order id. It comes from ownedItems under the sku configured for InAppBilling.consumeItemId,
	 * through string constant 61. Its order-id lock is released before it is consumed.
	 */
	@Override
	public void consumeProduct(String data){
		logInfo(TAG, "Consuming product with Google from Game");
		logDump(TAG, data);
		if(TextUtils.isEmpty(data)) {
			return;
		}
		String orderId;
		String purchaseToken;
		if(data.contains("|")) {
			// split takes a regex, so the pipe must be escaped. Only the first two parts are used.
			String[] parts = data.split("\\|");
			orderId = parts[0];
			purchaseToken = parts[1];
		} else {
			orderId = data;
			purchaseToken = null;
		}
		logDump(TAG, purchaseToken);
		logDump(TAG, orderId);
		if(!TextUtils.isEmpty(purchaseToken)) {
			serverInfo.refresh();
			String sku = serverInfo.getItemValue(InAppBilling.consumeItemId, GET_STR_CONST(61));
			logDump(TAG, sku);
			GMPPurchase purchase = ownedItems.get(sku);
			logDump(TAG, purchase.c());
			GMPUtils utils = GMPUtils.getInstance();
			// Releasing the lock lets deliverItem report this order id again if the purchase
			// reappears.
			removeOrderIdLock(purchase);
			utils.consumePurchase(InAppBillingPlugin.getActivityContext(), purchase, null);
		}
	}
	
	/**
	 * Takes a configured item id, not a store sku, and is true only when attribute 83 is exactly
	 * "1".
	 */
	public boolean isSubscription(String sku){
		String _subscription = serverInfo.getItemAttribute(sku, GET_STR_CONST(83));
		logDump(TAG, _subscription);
		if(!TextUtils.isEmpty(_subscription) && _subscription.equals("1")) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only when attributes 82 and 83 are both exactly "0". Because isRestorable needs "1" in
	 * attribute 82, no item passes both checks.
	 */
	public boolean canResendPending(String sku){
		String _pending = serverInfo.getItemAttribute(sku, GET_STR_CONST(82));
		String _subscription = serverInfo.getItemAttribute(sku, GET_STR_CONST(83));
		logDump(TAG, _pending);
		logDump(TAG, _subscription);
		if(!TextUtils.isEmpty(_pending) && _pending.equals("0") && !TextUtils.isEmpty(_subscription) && _subscription.equals("0")) 
		{
			return true;
		}
		return false;
	}	
	
	/**
	 * True only when attribute 82 is exactly "1". An empty or missing attribute counts as not
	 * restorable.
	 */
	public boolean isRestorable(String sku){
		String _restorable = serverInfo.getItemAttribute(sku, GET_STR_CONST(82));
		logDump(TAG, _restorable);
		if(!TextUtils.isEmpty(_restorable) && _restorable.equals("1")) {
			return true;
		} 
		return false;
	}
	
	//Check if the sku maps to a configured item flagged as subscription
	public boolean isSubscriptionInList(String sku) 
	{
		//Check is subscription only if the item exists in the item list
		ServerInfo serverInfo = getServerInfo();
		// Unlike isSubscription, this takes a store sku and first maps it to an item id. An
		// unconfigured sku is therefore never a subscription.
		String finalItem = serverInfo.getItemId(sku); 
		
		if(!TextUtils.isEmpty(finalItem)) 
		{
			String _sub = this.serverInfo.getItemAttribute(finalItem, GET_STR_CONST(83));
			logDump(TAG, _sub);
			if(!TextUtils.isEmpty(_sub) && _sub.equals("1")) {
				return true;
			}
		}
		return false;
	}
	
	//Check if the sku maps to a configured item that can be resent as pending
	public boolean isPendingItem(String sku) 
	{
		//Check only if the item exists in the item list
		ServerInfo serverInfo = getServerInfo();
		// Same test as canResendPending, after mapping a store sku to its configured item id.
		// Unconfigured skus return false.
		String finalItem = serverInfo.getItemId(sku); 
		
		if(!TextUtils.isEmpty(finalItem)) 
		{
			String _pending = this.serverInfo.getItemAttribute(finalItem, GET_STR_CONST(82));
			String _managed = this.serverInfo.getItemAttribute(finalItem, GET_STR_CONST(83));
			logDump(TAG, _pending + "," + _managed);
			if(!TextUtils.isEmpty(_pending) && _pending.equals("0") && !TextUtils.isEmpty(_managed) && _managed.equals("0")) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void showBillingDialog(int i, String sku)
	{
		// Any value other than 3 goes to showBillingError, which shows the cannot-connect text
		// only for 1 and the not-supported text for every other value.
		if (i == 3)
		{
			// Pending transaction: dialog with only an OK option
			showPendingDialog(sku);
		}
		else
		{
			// Connection or billing error: dialog with Cancel and Retry buttons
			showBillingError(i, sku);
		}
	}
	
	private void showBillingError(final int error, String sku) 
	{
		// For example, error 1 shows the cannot-connect title and message, while error 2, or any
		// other value, shows the billing-not-supported pair.
		final int msgID = (error == 1) ? R.string.cannot_connect_message : R.string.billing_not_supported_message;
		final int ttlID = (error == 1) ? R.string.cannot_connect_title : R.string.billing_not_supported_title;
        final String errorMsg = sku;

		InAppBillingPlugin.getActivityContext().runOnUiThread(new Runnable()
		{
			public void run()
			{
				final IABDialog dialog = IABDialog.createDialog(InAppBillingPlugin.getActivityContext(), IABDialog.STYLE_ERROR, msgID);
				dialog.setTitleResource(ttlID);
				dialog.addButton(0, R.string.iab_cancel, new View.OnClickListener() {
					public void onClick(View arg0) {
						//Mark the connector as disconnected and reconnect
						GMPUtils utils = GMPUtils.getInstance();
	                	// The reconnect result goes to utilsListener, which updates billingStatus
	                	// and may re-query purchases. The game is still told the purchase failed.
	                	utils.connected = false;
						utils.startConnection(utilsListener);
						try {
								Thread.sleep(100);
							} catch (Exception e) {}
						dialog.dismiss();
						
						Bundle ex = new Bundle();
						ex.putInt(GET_STR_CONST(14), 2);
						
						byte[] tempsigs = new String().getBytes();
						ex.putByteArray(GET_STR_CONST(19), errorMsg != null ? errorMsg.getBytes() : tempsigs);
						ex.putByteArray(GET_STR_CONST(29), errorMsg != null ? errorMsg.getBytes() : tempsigs);
						ex.putByteArray(GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsigs);
						ex.putByteArray(GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsigs);
						
						// The code is -1005 by default and -1008 when the payment status is 3, the
						// same code purchaseListener sends in that state.
						int           errCode = -1005;
						if(InAppBilling.paymentStatus == 3) {
							errCode = -1008;
						}

						String         errMsg = utils.getErrorMessage(errCode);
			            ex.putByteArray(GET_STR_CONST(72), errMsg!= null ? errMsg.getBytes() : null);
			            ex.putInt(GET_STR_CONST(71), errCode);
			            ex.putInt(GET_STR_CONST(16), 1);
			            ex.putInt(GET_STR_CONST(15), -2);

			            try
			            {
			            	ex = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
		                            Bundle.class
		                      }).invoke(null, new Object[] {
							        ex
			            	  });
			            }
			            catch(Exception exception) 
			            {
				            err(TAG, "A: Error invoking reflex method " + exception.getMessage());
			            }
					}
				});
				dialog.addButton(2, R.string.iab_retry, new View.OnClickListener()
				{
					public void onClick(View paramView)
					{
						dialog.dismiss();
						
						logInfo(TAG, "isBillingSupported()");
						GMPUtils utils = GMPUtils.getInstance();
	                	utils.connected = false;
						utils.startConnection(utilsListener);
						
						// Gives the restarted connection 2000 ms to update billingStatus
						// through utilsListener before it is read below. The check is posted
						// back to the UI thread, so the thread is not blocked meanwhile.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
						{
						public void run()
						{
						logInfo(TAG, "isBillingSupported() after sleep");
							
						InAppBilling.getInstance().updateStatus();
						// For example, a failed reconnect leaves billingStatus 2 and the
						// cannot-connect dialog (1) reappears, while billingStatus 1 shows the
						// not-supported dialog (2). Any other nonzero status returns without a
						// dialog. Only status 0 with paymentStatus other than 3 restarts the
						// purchase for InAppBilling.itemId.
						if(InAppBilling.paymentStatus == 3 || InAppBilling.billingStatus != 0) {
							if(InAppBilling.billingStatus == 1) {
								showBillingDialog(2, InAppBilling.itemId);
							} else if(InAppBilling.paymentStatus == 3 || InAppBilling.billingStatus == 2) {
								showBillingDialog(1, InAppBilling.itemId);
							}
							return;
						}
						requestPurchase(InAppBilling.itemId);
						}
						}, 2000);
					}
				});
				dialog.show();
			}
		});
	}
	
	private void showPendingDialog(String sku) 
	{
        // The dialog must be built on the UI thread, and this method can be called from billing or
        // retry threads.
        InAppBillingPlugin.getActivityContext().runOnUiThread(new PendingTransactionDialog(this, sku));
	}
	
	/** Implementation specific methods */
	public ServerInfo getServerInfo(){
		// Returns the inherited serverInfo field cast to ServerInfo, so it and this.serverInfo are
		// the same object.
		return (ServerInfo)serverInfo;
	}
	/////////////////////////////////////////////////////////
	//
	//TRANSACTION HELPER
	//
	/////////////////////////////////////////////////////////
	public void deliverItem(GMPPurchase purchase)
	{
		ServerInfo serverinfo 	= getServerInfo();
		
		if(isOrderIdLocked(purchase)) 
		{
			logWarning(TAG, "Failed: OrderId already delivered but not consumed");
			return;
		}
		
		try {
			// The lock is taken before the item is resolved, so an aborted delivery still holds
			// it. Only consumeProduct releases it.
			addOrderIdLock(purchase);
			String item 	= serverinfo.getItemId(purchase.h());
			String decoded  = new String(com.solsatra.android.ANMP.Gloft5DHM.iab.common.Base64.decode(purchase.a()));
			DeveloperPayload payload = new DeveloperPayload(decoded);

			if(TextUtils.isEmpty(item))
			{
				if(!TextUtils.isEmpty(payload.getReplacedContentId()))
				{
					item = serverinfo.getItemId(payload.getReplacedContentId());
				}
			}
			if(TextUtils.isEmpty(item)) {
				logWarning(TAG, "Aborting item delivered, no item id found");
				logEvent(2, 4, "Aborting item delivered, no item id found");
				return;
			}
			
			
			serverinfo.setCurrentItem(item);													

			int iInAppResponseCode = 1;
			Bundle bundles  = new Bundle();
            bundles.putInt(GET_STR_CONST(14), 2);

            byte[] tempsigs = new String().getBytes();
            String tempsku = purchase.b() + "|" + purchase.f();
            // When d() returns 2, the report carries response code -1 and -1013 under key 71.
            // Otherwise the response is 1 and no code is sent under key 71.
            if (purchase.d() == 2) {
	            iInAppResponseCode = -1;
	            bundles.putInt(GET_STR_CONST(71), -1013);
	        }

            logDump(TAG, tempsku);
            bundles.putByteArray(GET_STR_CONST(19), item != null ? item.getBytes() : tempsigs);
            bundles.putByteArray(GET_STR_CONST(29), InAppBilling.requestId != null ? InAppBilling.requestId.getBytes() : tempsigs);
            bundles.putByteArray(GET_STR_CONST(20), purchase.h() != null ? purchase.h().getBytes() : tempsigs);
        	bundles.putByteArray(GET_STR_CONST(31), tempsku.getBytes());
        	bundles.putByteArray(GET_STR_CONST(73), purchase.c().getBytes());
			bundles.putByteArray(GET_STR_CONST(74), purchase.g().getBytes());
        	bundles.putByteArray(GET_STR_CONST(21), GET_STR_CONST(102).getBytes());
			bundles.putInt(GET_STR_CONST(16), 2);
	        bundles.putLong(GET_STR_CONST(28), purchase.e());
	        bundles.putInt(GET_STR_CONST(15), iInAppResponseCode);
	        
	        // Forward the result bundle to the game through reflection
	        try
            {
                bundles = (Bundle)Class.forName(GET_FQCN(152)).getMethod(GET_STR_CONST(166), new Class[] {
                    Bundle.class
                }).invoke(null, new Object[] {
                    bundles
                });
            }
            catch(Exception ex1)
            {
            	err(TAG, "D: Error invoking reflex method " + ex1.getMessage());
            }
		}
		catch(Exception e) {
			err(TAG, e.getMessage());
			logException(e);
		}
	}
	
	private boolean isOrderIdLocked(GMPPurchase purchase) 
	{
		logDebug(TAG, "OrderId: " + getOrderId(purchase));
		
		// Vector.contains uses equals, so two purchase objects with the same order id count as
		// one.
		return orderIdLocks.contains(getOrderId(purchase));
	}
	
	private void addOrderIdLock(GMPPurchase purchase) 
	{
		logDebug(TAG, "Adding OrderIdLock to " + purchase.h());
		logDump(TAG, getOrderId(purchase));
		orderIdLocks.add(getOrderId(purchase));
	}
	
	private void removeOrderIdLock(GMPPurchase purchase) 
	{
		logDebug(TAG, "Removing OrderIdLock to" + purchase.h());
		orderIdLocks.remove(getOrderId(purchase));
	}
	
	private String getOrderId(GMPPurchase purchase) 
	{
		// The order id is b(), or f() when b() is empty. For example, an empty b() with f() equal
		// to "t1" locks on "t1".
		if(TextUtils.isEmpty(purchase.b())) {
			return purchase.f();
		}
		return purchase.b();
	}
	

	  @Override
	  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		GMPUtils utils = GMPUtils.getInstance();
		// Set before forwarding so the next notifyPostNativeResume skips its query.
		purchasesUpdated = true;
	    utils.onPurchasesUpdated(billingResult, list);
	  }
	}
