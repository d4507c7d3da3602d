/*
 * Wraps the Play Billing client behind a lazily created singleton and runs each billing operation
 * as an IABAsyncTask whose inputs and outputs travel in a Bundle under short string keys. These
 * operations are connection setup, purchase queries, product detail queries, purchase launch, and
 * consume or acknowledge. Every task except SetupTask first checks the shared connected flag. When
 * it is false, the task sleeps five seconds and hands itself to startServiceWithTask, so a
 * SetupTask reconnects and then restarts it. Results return through BillingCallback.onResult, with
 * key "a4" holding 0 or a failure code. Product details cached in a static map by SkuDetailsTask
 * are later read by PurchaseTask, whose callback is parked in the listener field for
 * onPurchasesUpdated.
 */
package com.solsatra.android.ANMP.Gloft5DHM.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMPUtils
{

  /**
   * Set both by getInstance and by the constructor, so the most recently built object is what
   * getInstance returns.
   */
  private static GMPUtils instance = null;
  /**
   * Callback of the last purchase flow whose launch returned 0; onPurchasesUpdated reports to it
   * until a later successful launch replaces it.
   */
  BillingCallback listener;
  /**
   * Context used to start pending tasks; launchPurchase and setContext overwrite it with a later
   * activity.
   */
  Context context;
  /**
   * True only between a setup finishing with response 0 and the service reporting a disconnect;
   * each task other than SetupTask reads it to decide whether to reconnect first.
   */
  boolean connected = false;
  private BillingClient billingClient;
  /**
   * Static cache from SKU id to its details, filled by every successful SkuDetailsTask and never
   * cleared here, so it grows across queries and PurchaseTask can only find details for a SKU
   * already queried.
   */
  private static HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();


  /**
   * Returns a class name from InAppBilling's constant table; its one use is the reflective lookup
   * in PurchaseTask.
   */
  private static final String GET_FQCN(int a) {
    return InAppBilling.getConstant(5, a);
  }

  /**
   * Forwards a message with its two numeric levels to the IABLogging singleton.
   */
  private static final void ll_info(int add, int argType, String msg)
  {
    IABLogging.getInstance().log(add, argType, msg);
  }

  private static final void logWarning(String tag, String msg)
  {
  }

  private static final void logDebug(String tag, String msg)
  {
  }

  private static final void jdump(String obj, String txt)
  {
  }

  private static final void err(String tag, String msg)
  {
  }

  private static final void info(String tag, String msg)
  {
  }

  private static final void dbg_exception(Exception e)
  {
  }

  /**
   * Lazily creates the singleton on first call; the constructor takes its context from
   * InAppBillingPlugin at that moment.
   */
  public static GMPUtils getInstance()
  {
    if (instance == null) {
      instance = new GMPUtils();
    }
    return instance;
  }

  /**
   * Builds the billing client but does not connect it; a SetupTask started via startService or
   * startServiceWithTask opens the connection. Purchase updates from the client are routed to
   * GMPHelper's singleton, and pending purchases are enabled.
   */
  public GMPUtils() {
    info("InAppBilling", "GMPUtils init");
    instance = this;

    context = InAppBillingPlugin.getActivityContext();
    BillingClient.Builder builder = BillingClient.newBuilder(context);

    builder.enablePendingPurchases();
    builder.setListener(GMPHelper.getInstance());

    billingClient = builder.build();
  }

  /**
   * Opens the billing connection, then reports the outcome to its listener and starts the pending
   * task if one was given. Both run whether or not setup succeeded, so a pending task that still
   * sees connected as false goes through its own retry logic.
   */
  class SetupTask extends IABAsyncTask {
    BillingCallback listener = null;
    IABAsyncTask pendingTask = null;

    public SetupTask(BillingCallback cb, Bundle bundle) {
      super(bundle);
      listener = cb;
    }

    public SetupTask(BillingCallback cb, Bundle bundle, IABAsyncTask pendingTask)
    {
      super(bundle);
      listener = cb;
      this.pendingTask = pendingTask;
    }

    @Override
    protected synchronized Integer doTask(final Bundle arg0)
    {
      logDebug("InAppBilling", "Starting in-app billing setup.");
      ll_info(5,4,"Starting in-app billing setup.");

      // Clears the bundle so the listener receives only the result code written below.
      arg0.clear();

      // Already connected: report at once with an empty bundle and run the pending task without
      // reconnecting.
      if (connected) {
        logDebug("InAppBilling", "Service already connected");
        ll_info(2,4,"Service already connected");

        if (listener != null) {
          listener.onResult(arg0);
        }

        if (pendingTask != null) {
          pendingTask.start(context);
        }

        return new Integer(0);
      }

      // startConnection returns immediately and doTask returns 0 below before the callback fires,
      // so callers learn the outcome only through onResult.
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          logDebug("InAppBilling", "Billing service connected.");
          ll_info(5, 4, "Billing service connected.");
          // Both branches store the raw response code under "a4"; only code 0 (OK) sets connected
          // to true.
          if (billingResult.getResponseCode() != 0) {
            arg0.putInt("a4", billingResult.getResponseCode());
          } else {
            arg0.putInt("a4", billingResult.getResponseCode());

            logDebug("InAppBilling", "In-app billing supported");
            ll_info(3,4,"In-app billing supported");

            connected = true;
            // Subscription support is only logged; nothing here blocks a subscription query when
            // it is missing.
            int response = billingClient.isFeatureSupported("subscriptions").getResponseCode();

            logDebug("InAppBilling",
              "Subscriptions are " + (response == 0 ? "supported" : "not supported"));
            ll_info(3,4,"Subscriptions are " + (response == 0 ? "supported" : "not supported"));
          }

          if (listener != null) {
            listener.onResult(arg0);
          }

          if (pendingTask != null) {
            pendingTask.start(context);
          }
        }

        // Clearing connected makes the next task retry through a fresh SetupTask;
        // InAppBilling.billingState is also updated for code outside this class.
        @Override
        public void onBillingServiceDisconnected()
        {
          connected = false;
          logDebug("InAppBilling", "Billing service disconnected.");
          ll_info(2,4,"Billing service disconnected.");
          InAppBilling.billingState = 2;
        }
      });
      return new Integer(0);
    }
  }

  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Rebuilds a purchase from the JSON in "a7" and the signature in "a8". It consumes the purchase
   * if GMPHelper marks the SKU consumable or to be consumed; otherwise it acknowledges the
   * purchase if not yet acknowledged. The listener is called only when the purchase cannot be
   * built; consume and acknowledge outcomes are only logged.
   */
  class ConsumeTask extends IABAsyncTask {
    BillingCallback listener = null;

    public ConsumeTask(BillingCallback cb, Bundle bundle) {
      super(bundle);
      listener = cb;
    }

    @Override
    protected synchronized Integer doTask(Bundle arg0)
    {
      // Up to three reconnect attempts: counter values 0, 1 and 2 each sleep five seconds, write
      // counter+1 to params and requeue this task behind a SetupTask; at 3 the task returns
      // without calling the listener.
      if (!connected) {
        // retry counter is kept in the task's bundle
        int retry = arg0.getInt(GMPUtils.GET_STR_CONST(131), 0);

        if (retry < 3) {
          GMPUtils utils = getInstance();
          logWarning("InAppBilling", "ConsumeProducts: Trying to initialize the GMP Service again, it seems to be disconected...");

          try
          {
            Thread.sleep(5000L);
          }
          catch (Exception exception)
          {
          }

          params.putInt(GMPUtils.GET_STR_CONST(131), retry + 1);
          utils.startServiceWithTask(null, this);
        }

        return new Integer(0);
      }

      logDebug("InAppBilling", "Consuming async task");
      ll_info(5,4,"Consuming async task");

      String response = arg0.getString("a7");
      String signature = arg0.getString("a8");
      final Purchase purchase;
      try
      {
        // Any exception from the GMPPurchase constructor ends the task with code -1010 in a
        // cleared bundle.
        purchase = new GMPPurchase(response, signature);
      }
      catch (Exception e) {
        arg0.clear();
        arg0.putInt("a4", -1010);

        if (listener != null) {
          listener.onResult(arg0);
        }

        return new Integer(0);
      }

      String sku = purchase.getSku();
      jdump("InAppBilling", sku);

      // A consumable SKU with an empty purchase token fails this test and falls through to the
      // acknowledge branch below.
      if ((GMPHelper.getInstance().isConsumable(sku) || GMPHelper.getInstance().shouldConsume(sku))
          && !TextUtils.isEmpty(purchase.getPurchaseToken())) {
        logDebug("InAppBilling", "Consuming sku");

        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        consumeParams.setPurchaseToken(purchase.getPurchaseToken());

        final ConsumeParams consumeParams2 = consumeParams.build();

        billingClient.consumeAsync(consumeParams2, new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(BillingResult result, String consumeToken) {
            // Retries only when the call failed and the connection is also down; a failure while
            // still connected, or once the counter reaches 3, ends with nothing further done.
            if ((result.getResponseCode() != 0) && (!connected)) {
              int retry = arg0.getInt(GMPUtils.GET_STR_CONST(131), 0);

              if (retry < 3)
              {
                GMPUtils utils = getInstance();
                logWarning("InAppBilling", "ConsumeProducts: Trying to initialize the GMP Service again, it seems to be disconected...");
                try
                {
                  Thread.sleep(5000L);
                }
                catch (Exception ex)
                {
                }
                params.putInt(GMPUtils.GET_STR_CONST(131),retry + 1);
                // ConsumeTask.this is needed because plain this here would refer to the anonymous
                // listener.
                utils.startServiceWithTask(null, ConsumeTask.this);
              }
            } else if (result.getResponseCode() == 0)
            {
              info("InAppBilling", "ConsumeProducts: Successfully consumed");
            }
          }
        });
      } else if (!purchase.isAcknowledged())
      {
        // Reached for non-consumable SKUs, and for consumable ones without a token, whose purchase
        // is not yet acknowledged.
        logDebug("InAppBilling", "Acknowledging sku");

        AcknowledgePurchaseParams.Builder acknowledgmentBuilder = AcknowledgePurchaseParams.newBuilder();
        acknowledgmentBuilder.setPurchaseToken(purchase.getPurchaseToken());

        AcknowledgePurchaseParams acknowledgmentParams = acknowledgmentBuilder.build();

        billingClient.acknowledgePurchase(acknowledgmentParams, new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult result) {
            // Same retry rule and counter as the consume callback above.
            if ((result.getResponseCode() != 0) && (!connected)) {
              int retry = arg0.getInt(GMPUtils.GET_STR_CONST(131), 0);

              if (retry < 3)
              {
                GMPUtils utils = getInstance();
                logWarning("InAppBilling", "ConsumeProducts: Trying to initialize the GMP Service again, it seems to be disconected...");
                try
                {
                  Thread.sleep(5000L);
                }
                catch (Exception ex)
                {
                }
                params.putInt(GMPUtils.GET_STR_CONST(131), retry + 1);
                utils.startServiceWithTask(null, ConsumeTask.this);
              }
            } else if (result.getResponseCode() == 0)
            {
              info("InAppBilling", "ConsumeProducts: Successfully Acknowledged");
            }
          }
        });
      }
      else
      {
        info("InAppBilling", "ConsumeProducts: purchase was already Acknowledged before");
      }

      return new Integer(0);
    }
  }

  /**
   * Starts a SetupTask with a fresh bundle and no pending work; the listener receives "a4" with
   * the setup response code, or an empty bundle if already connected.
   */
  public void startService(BillingCallback listener)
  {
    logDebug("InAppBilling", "[startService]");

    Bundle bundle = new Bundle();

    SetupTask task = new SetupTask(listener, bundle);
    task.start(context);
  }

  /**
   * Used by every task that finds the service disconnected: the SetupTask starts pendingTask with
   * the stored context after its connection attempt. Passing null as the listener means only the
   * pending task learns the outcome, through its own connected check.
   */
  public void startServiceWithTask(BillingCallback listener, IABAsyncTask pendingTask)
  {
    logDebug("InAppBilling", "[startService] with pending task");

    Bundle bundle = new Bundle();
    SetupTask task = new SetupTask(listener, bundle, pendingTask);
    task.start(context);
  }

  /**
   * Lists purchase history records of the type in "b3" and sends one onResult per record, reusing
   * one bundle, so the listener must read its values during each call. For three verified records,
   * "b4" runs 1, 2, 3 and "b5" is 3 each time.
   */
  class QueryPurchasesAsyncTask extends IABAsyncTask
  {
    BillingCallback listener = null;

    public QueryPurchasesAsyncTask(BillingCallback cb, Bundle bundle)
    {
      super(bundle);
      listener = cb;
    }

    @Override
    protected synchronized Integer doTask(final Bundle arg0)
    {
      // No retry counter is kept here, so while connected stays false the task waits five seconds
      // and requeues itself on every run.
      if (!connected) {
        GMPUtils utils = getInstance();
        logWarning("InAppBilling", "Trying to initialize the GMP Service again, it seems to be disconected...");

        try
        {
          Thread.sleep(5000L);
        }
        catch (Exception exception)
        {
        }

        utils.startServiceWithTask(null, this);

        return new Integer(0);
      }

      ll_info(5,4,"QueryPurchasesAsync task");
      logDebug("InAppBilling", "QueryPurchasesAsync purchases owned " + arg0.getString("b3"));

      String skuType = arg0.getString("b3");

      // The type is read before the clear because the same bundle is reused for the results.
      arg0.clear();

      billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(BillingResult responseCode, List<PurchaseHistoryRecord> purchases) {
          // A failed query or a null list yields a single callback with -1003.
          if ((responseCode.getResponseCode() != 0) || (purchases == null)) {
            err("InAppBilling", "QueryPurchasesAsync() failed: " + responseCode.getResponseCode());
            arg0.putInt("a4", -1003);

            if (listener != null) {
              listener.onResult(arg0);
            }
          } else {
            int size = purchases.size();
            int index = 0;

            for (PurchaseHistoryRecord purchase:purchases) {

              String response = purchase.getOriginalJson();
              String signature = purchase.getSignature();

              // A null return from PurchaseVerifier.vp counts as a failed signature check; the
              // record is reported with -1003 and does not advance the "b4" index.
              Purchase verifiedPurchase = PurchaseVerifier.vp(response, signature);

              if (verifiedPurchase != null)
              {
                logDebug("InAppBilling", "Sku is owned: " + verifiedPurchase.getSku());

                ll_info(3,4,"Sku is owned: " + verifiedPurchase.getSku());

                arg0.putInt("a4", 0);
                arg0.putString("a7", response);
                arg0.putString("a8", signature);
                arg0.putInt("b4", ++index);
                arg0.putInt("b5", size);

                if (listener != null) {
                  listener.onResult(arg0);
                }
              } else {
                err("InAppBilling", "Purchase signature verification **FAILED**. Not adding item.");
                ll_info(1,3,"Purchase signature verification **FAILED**. Not adding item.");

                jdump("InAppBilling", response);
                jdump("InAppBilling", signature);

                arg0.putInt("a4", -1003);

                if (listener != null) {
                  listener.onResult(arg0);
                }
              }
            }
          }
        }
      });
      return new Integer(0);
    }
  }

  /**
   * Synchronous counterpart of QueryPurchasesAsyncTask: queryPurchases returns the purchases for
   * the type in "b3" at once, and each verified one is reported with the same keys and 1-based
   * index.
   */
  class QueryPurchasesTask extends IABAsyncTask {
    BillingCallback listener = null;

    public QueryPurchasesTask(BillingCallback cb, Bundle bundle) {
      super(bundle);
      listener = cb;
    }

    @Override
    protected synchronized Integer doTask(Bundle arg0)
    {
      if (!connected) {
        GMPUtils utils = getInstance();
        logWarning("InAppBilling", "Trying to initialize the GMP Service again, it seems to be disconected...");

        try
        {
          Thread.sleep(5000L);
        }
        catch (Exception ex)
        {
        }
        utils.startServiceWithTask(null, this);
        return new Integer(0);
      }

      ll_info(5,4,"queryPurchases async task");
      logDebug("InAppBilling", "Querying purchases owned " + arg0.getString("b3"));

      String skuType = arg0.getString("b3");

      arg0.clear();

      // Because this call returns its result directly, every listener call below happens before
      // doTask returns.
      Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);

      // A failed response ends the task with a single -1003 callback before the list is read.
      if (result.getResponseCode() != 0) {
        err("InAppBilling", "getPurchases() failed: " + result.getResponseCode());
        ll_info(1,3,"getPurchases() failed: " + result.getResponseCode());

        arg0.putInt("a4", -1003);

        if (listener != null) {
          listener.onResult(arg0);
        }
        return new Integer(0);
      }

      int size = result.getPurchasesList().size();
      int i = 0;

      for (Purchase purchaseObj:result.getPurchasesList())
      {
        String response = purchaseObj.getOriginalJson();
        String signature = purchaseObj.getSignature();

        Purchase verifiedPurchase = PurchaseVerifier.vp(response, signature);

        if (verifiedPurchase != null)
        {
          logDebug("InAppBilling", "Sku is owned: " + verifiedPurchase.getSku());
          ll_info(3,4,"Sku is owned: " + verifiedPurchase.getSku());

          arg0.putInt("a4", 0);
          arg0.putString("a7", response);
          arg0.putString("a8", signature);
          arg0.putInt("b4", ++i);
          arg0.putInt("b5", size);

          if (listener != null) {
            listener.onResult(arg0);
          }
        } else {
          err("InAppBilling", "Purchase signature verification **FAILED**. Not adding item.");
          ll_info(1,3,"Purchase signature verification **FAILED**. Not adding item.");

          jdump("InAppBilling", response);
          jdump("InAppBilling", signature);

          arg0.putInt("a4", -1003);

          if (listener != null) {
            listener.onResult(arg0);
          }
        }
      }

      return new Integer(0);
    }
  }

  /**
   * Shorthand for the synchronous query of "inapp" purchases; queryPurchasesInApp is the
   * history-based equivalent.
   */
  public void queryPurchases(Activity currentActivity, BillingCallback listener)
  {
    queryPurchasesByType(currentActivity, listener, "inapp");
  }

  public void queryPurchasesByType(Activity currentActivity, BillingCallback listener, String skuType)
  {
    logDebug("InAppBilling", "[launchQueryPurchases]");

    Bundle arg0 = new Bundle();
    // "b3" is the only input QueryPurchasesTask reads.
    arg0.putString("b3", skuType);

    QueryPurchasesTask task = new QueryPurchasesTask(listener, arg0);
    task.start(currentActivity);
  }

  public void queryPurchasesInApp(Activity currentActivity, BillingCallback listener)
  {
    logDebug("InAppBilling", "[launchQueryPurchases]");
    queryPurchasesAsync(currentActivity, listener, "inapp");
  }

  /**
   * itemType goes under "b3" and is passed as the type to queryPurchaseHistoryAsync.
   */
  public void queryPurchasesAsync(Activity currentActivity, BillingCallback listener, String itemType)
  {
    logDebug("InAppBilling", "[launchQueryPurchasesAsync]");
    Bundle arg0 = new Bundle();

    arg0.putString("b3", itemType);

    QueryPurchasesAsyncTask task = new QueryPurchasesAsyncTask(listener, arg0);
    task.start(currentActivity);
  }

  /**
   * Queries product details for the SKU list in "b1" of type "b3", caches them in skuDetailsMap,
   * then starts the pending task and reports to the listener. querySkuDetails chains two of these,
   * the first with no listener, so only the second one reports.
   */
  class SkuDetailsTask extends IABAsyncTask {
    BillingCallback listener = null;
    IABAsyncTask pendingTask = null;

    public SkuDetailsTask(BillingCallback cb, Bundle bundle) {
      super(bundle);
      listener = cb;
    }

    public SkuDetailsTask(BillingCallback cb, Bundle bundle, IABAsyncTask pendingTask)
    {
      super(bundle);
      listener = cb;
      this.pendingTask = pendingTask;
    }

    @Override
    protected synchronized Integer doTask(final Bundle arg0)
    {
      // Gives up after three reconnect attempts with -1010; with no listener it still starts the
      // pending task, so a chained query gets its own chance to run.
      if (!connected) {
        int retry = arg0.getInt(GMPUtils.GET_STR_CONST(131), 0);

        if (retry < 3) {
          GMPUtils utils = getInstance();
          logWarning("InAppBilling", "Trying to initialize the GMP Service again, it seems to be disconected...");

          try
          {
            Thread.sleep(5000L);
          }
          catch (Exception exception)
          {
          }

          params.putInt(GMPUtils.GET_STR_CONST(131), retry + 1);
          utils.startServiceWithTask(null, this);
        }
        else {
          logWarning("InAppBilling", "Aborting task");

          arg0.clear();
          arg0.putInt("a4", -1010);

          if (listener != null)
            listener.onResult(arg0);
          else if (pendingTask != null) {
            logDebug("InAppBilling", "Executing pending by failed task");
            pendingTask.start(context);
          }
        }

        return new Integer(0);
      }

      ArrayList skuList = arg0.getStringArrayList("b1");
      String skuType = arg0.getString("b3");

      // A missing or empty list is treated as a failure: -1010 goes to the listener, or the
      // pending task is started when there is no listener.
      if ((skuList == null) || (skuList.size() == 0)) {
        logWarning("InAppBilling", "SkuList null or empty");

        arg0.clear();
        arg0.putInt("a4", -1010);

        if (listener != null)
          listener.onResult(arg0);
        else if (pendingTask != null) {
          logDebug("InAppBilling", "Executing pending by failed task");
          pendingTask.start(context);
        }

      }
      else
      {
        logDebug("InAppBilling", "Calling querySkuDetailsAsync for " + skuType);

          SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
          skuDetailsParamsBuilder.setSkusList(skuList);
          skuDetailsParamsBuilder.setType(skuType);

          SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.build();

          billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
          {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
              // A non-zero response reaches the listener as the raw code; when there is no
              // listener the pending task still runs.
              if (result.getResponseCode() != 0) {
                arg0.clear();
                arg0.putInt("a4", result.getResponseCode());

                if (listener != null)
                  listener.onResult(arg0);
                else if (pendingTask != null)
                  pendingTask.start(context);
              }
              else {
                info("InAppBilling", "Adding skuDetails into map");
                // Entries are keyed by SKU, so repeating a query replaces earlier entries instead
                // of duplicating them.
                for (SkuDetails skuDetails : skuDetailsList)
                  skuDetailsMap.put(skuDetails.getSku(), skuDetails);

                // The pending task starts before the callback, so a chained subscription query
                // begins whether or not this task has a listener.
                if (pendingTask != null) {
                  logDebug("InAppBilling", "Executing pending task");
                  pendingTask.start(context);
                }

                if (listener != null) {
                  logDebug("InAppBilling", "Calling Callback");
                  arg0.clear();
                  // Serialises the whole cache, not just this query's results, so in the chained
                  // case the second callback includes both in-app and subscription details.
                  Collection<SkuDetails> skuDetailsMapValues = skuDetailsMap.values();
                  Iterator<SkuDetails> skuDetailsIterator = skuDetailsMapValues.iterator();
                  try {
                    JSONObject mainObject = new JSONObject();
                    while (skuDetailsIterator.hasNext())
                    {
                      SkuDetails skuDetailsInstance = (SkuDetails)skuDetailsIterator.next();
                      JSONObject object = new JSONObject(skuDetailsInstance.getOriginalJson());
                      // JSONObject.accumulate stores a single value as an object and turns it into
                      // an array on the second call, so with one cached SKU the value is an object
                      // and with two or more it is an array.
                      mainObject.accumulate(GMPUtils.GET_STR_CONST(33), object);
                    }

                    arg0.putString(GMPUtils.GET_STR_CONST(33), mainObject.toString());
                    arg0.putInt("a4", 0);
                  } catch (Exception e) {
                    // Any JSON failure replaces the whole result with -1010; the listener is still
                    // called once below.
                    arg0.clear();
                    arg0.putInt("a4", -1010);
                    dbg_exception(e);
                  }

                  listener.onResult(arg0);
                }
              }
            }
          });
      }

      return new Integer(0);
    }
  }

  /**
   * Splits the item ids from itemsJSON into subscription and in-app lists by
   * GMPHelper.isSubscription, then starts one SkuDetailsTask per non-empty list. For ids [s1, p1,
   * p2] where only s1 is a subscription, inapp gets [p1, p2] and subs gets [s1], so both tasks run
   * chained.
   */
  public void querySkuDetails(Activity currentActivity, BillingCallback listener, String itemsJSON)
  {
    logDebug("InAppBilling", "[launchQuerySkuDetails]");

    ArrayList skuListInApps = new ArrayList();
    ArrayList skuListSubs = new ArrayList();

    try
    {
      jdump("InAppBilling", itemsJSON);

      if (!TextUtils.isEmpty(itemsJSON)) {
        JSONObject jsonObject = new JSONObject(itemsJSON);
        JSONArray itemIds = jsonObject.getJSONArray(GET_STR_CONST(34));

        for (int i = 0; i < itemIds.length(); i++)
        {
          if (GMPHelper.getInstance().isSubscription(itemIds.getString(i))) {
            skuListSubs.add(itemIds.getString(i));
          } else
            skuListInApps.add(itemIds.getString(i));
        }
      }
    }
    catch (JSONException e)
    {
      // A parse error after some ids were read keeps those ids; a failure before any leaves both
      // lists empty and leads to the -1010 reply below.
      dbg_exception(e);
      err("InAppBilling", "Error: " + e.getMessage());
    }

    // The listener is called here without a null check, so this method expects a non-null
    // callback.
    if ((skuListInApps.size() == 0) && (skuListSubs.size() == 0)) {
      err("InAppBilling", "[launchQuerySkuDetails] No items to request");
      Bundle arg0 = new Bundle();
      arg0.putInt("a4", -1010);
      listener.onResult(arg0);
    }
    else if ((skuListInApps.size() > 0) && (skuListSubs.size() == 0)) {
      logWarning("InAppBilling", "[launchQuerySkuDetails] Only InApps to request");
      Bundle arg0 = new Bundle();
      arg0.putStringArrayList("b1", skuListInApps);
      arg0.putString("b3", "inapp");

      new SkuDetailsTask(listener, arg0).start(currentActivity);
    }
    else if ((skuListInApps.size() == 0) && (skuListSubs.size() > 0)) {
      logDebug("InAppBilling", "[launchQuerySkuDetails] Only Subs to request");
      Bundle arg0 = new Bundle();
      arg0.putStringArrayList("b1", skuListSubs);
      arg0.putString("b3", "subs");

      new SkuDetailsTask(listener, arg0).start(currentActivity);
    } else {
      logDebug("InAppBilling", "[launchQuerySkuDetails] Both InApps and Subs to request");

      Bundle bundle1 = new Bundle();
      bundle1.putStringArrayList("b1", skuListInApps);
      bundle1.putString("b3", "inapp");

      Bundle bundle2 = new Bundle();
      bundle2.putString("b3", "subs");
      bundle2.putStringArrayList("b1", skuListSubs);

      // Only the subscription task gets the listener; the in-app task runs with null and starts
      // task2 whether its own query succeeds or fails.
      SkuDetailsTask task2 = new SkuDetailsTask(listener, bundle2);

      // the subscriptions query runs after the in-app one
      new SkuDetailsTask(null, bundle1, task2).start(currentActivity);
    }
  }

  /**
   * Launches the purchase screen for the SKU in "a1", using SkuDetails cached by an earlier
   * SkuDetailsTask. A launch response of 0 only means the screen opened; the purchase result
   * arrives later in onPurchasesUpdated, which reports to the listener stored here.
   */
  class PurchaseTask extends IABAsyncTask {
    BillingCallback listener = null;

    public PurchaseTask(BillingCallback cb, Bundle bundle) {
      super(bundle);
      listener = cb;
    }

    @Override
    protected synchronized Integer doTask(final Bundle arg0)
    {
      String sku = arg0.getString("a1");
      String itemType = arg0.getString("a6");

      // Same three-attempt reconnect rule as the other tasks; after the third, the failure goes to
      // the listener or, when there is none, through a reflective call.
      if (!connected) {
        int retry = arg0.getInt(GMPUtils.GET_STR_CONST(131), 0);

        if (retry < 3) {
          GMPUtils utils = getInstance();
          logWarning("InAppBilling", "Trying to initialize the GMP Service again, it seems to be disconected...");

          try
          {
            Thread.sleep(5000L);
          }
          catch (Exception exception)
          {
          }

          params.putInt(GMPUtils.GET_STR_CONST(131), retry + 1);
          utils.startServiceWithTask(null, this);
        }
        else {
          logDebug("InAppBilling", "Cannot start request purchase, Service is not connected");
          ll_info(2,4,"Cannot start request purchase, Service is not connected");


          // With no listener, the failure is packed into a new bundle together with InAppBilling's
          // last request key, info and data as bytes; an empty byte array replaces any of those
          // that is null.
          Bundle bundle1 = new Bundle();
          if (listener != null) {
            bundle1.putInt("a4", -1010);
            listener.onResult(bundle1);
          } else {
            bundle1.putInt(GET_STR_CONST(14), 2);
            byte[] dummyData = new String().getBytes();
            bundle1.putByteArray(GET_STR_CONST(19), InAppBilling.lastRequestKey != null ? InAppBilling.lastRequestKey.getBytes() : dummyData);
            bundle1.putByteArray(GET_STR_CONST(29), InAppBilling.lastRequestKey != null ? InAppBilling.lastRequestKey.getBytes() : dummyData);
            bundle1.putByteArray(GET_STR_CONST(36), InAppBilling.lastRequestInfo != null ? InAppBilling.lastRequestInfo.getBytes() : dummyData);
            bundle1.putByteArray(GET_STR_CONST(30), InAppBilling.lastRequestData != null ? InAppBilling.lastRequestData.getBytes() : dummyData);

            String errMsg = getErrorMessage(-1010);
            arg0.putByteArray(GET_STR_CONST(72), errMsg != null ? errMsg.getBytes() : null);
            arg0.putInt(GET_STR_CONST(71), -1010);

            bundle1.putInt(GET_STR_CONST(16), 1);
            bundle1.putInt(GET_STR_CONST(15), -3);
            // report the failure through a handler looked up by reflection
            try {
              // Class and method names come from InAppBilling's constant tables; the method is
              // invoked as static with the bundle as its only argument, and any reflection failure
              // is only logged.
              Class klass = Class.forName(GET_FQCN(152));
              Method method = klass.getMethod(GET_STR_CONST(166), new Class[] { Bundle.class });
              Bundle returnBundle = (Bundle)method.invoke(null, new Object[] { bundle1 });
            }
            catch (Exception ex)
            {
              err("InAppBilling", "A: Error invoking reflex method " + ex.getMessage());
            }
          }
        }

        return new Integer(0);
      }

      ll_info(5,4,"launchPurchaseFlow");
      // Clears the input before building results, which is why sku and itemType are read above
      // first.
      arg0.clear();

      BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
      info("InAppBilling", "Buying  item: " + sku);

      if (GMPHelper.getInstance().isSubscription(sku)) {
        info("InAppBilling", "Its a subscription ");
      }
      // Relies on a prior details query for this SKU; skuDetailsMap.get returns null otherwise.
      builder.setSkuDetails(GMPUtils.skuDetailsMap.get(sku));

      BillingFlowParams flowParams = builder.build();

      // Launches from InAppBillingPlugin's current activity, not the caller passed to
      // launchPurchase.
      BillingResult response = billingClient.launchBillingFlow(InAppBillingPlugin.getActivityContext(), flowParams);

      if (response.getResponseCode() != 0) {
        err("InAppBilling", "Unable to buy item, Error response: " + response.getResponseCode());
        arg0.putInt("a4", response.getResponseCode());

        if (listener != null)
          listener.onResult(arg0);
      }
      else {
        // Stores the callback on the outer instance, replacing any earlier one, so
        // onPurchasesUpdated can deliver the final purchase state.
        GMPUtils.this.listener = listener;
      }

      return new Integer(0);
    }
  }

  /**
   * Also makes caller the shared context, so pending tasks later started by SetupTask use this
   * activity.
   */
  public void launchPurchase(Activity caller, String productId, BillingCallback listener, String devPayload)
  {
    logDebug("InAppBilling", "[launchPurchaseRequest]");

    Bundle arg0 = new Bundle();
    arg0.putString("a1", productId);
    arg0.putString("a6", devPayload);

    context = caller;

    PurchaseTask task = new PurchaseTask(listener, arg0);
    task.start(caller);
  }

  /**
   * Does nothing when the purchase token is empty: no task starts and the listener is never
   * called.
   */
  public void launchConsumeProduct(Activity currentActivity, GMPPurchase data, BillingCallback listener)
  {
    logDebug("InAppBilling", "[launchConsumeProductRequest]");

    String originalJson = data.getOriginalJson();
    jdump("InAppBilling", originalJson);

    if (!TextUtils.isEmpty(data.getPurchaseToken())) {
      Bundle arg0 = new Bundle();
      arg0.putString("a7", data.getOriginalJson());
      arg0.putString("a8", data.getSignature());

      ConsumeTask task = new ConsumeTask(listener, arg0);
      task.start(currentActivity);
    }
  }

  /**
   * Turns a purchase update into listener calls using the callback set by the last successful
   * PurchaseTask; one bundle is reused, and a list with several purchases yields one call per
   * purchase.
   */
  public void onPurchasesUpdated(BillingResult result, List<Purchase> list)
  {
    Bundle arg0 = new Bundle();

    // A null list or a dropped connection is reported as -1010 before the response code is
    // checked.
    if ((!connected) || (list == null)) {
      err("InAppBilling", "GMPService not ready.");
      ll_info(1,3,"GMPService not ready.");

      arg0.putInt("a4", -1010);

      if (listener != null)
        listener.onResult(arg0);
      return;
    }

    if (result.getResponseCode()== 0)
    {

      for (Purchase purchase : list) {

        // State 1 is PURCHASED in Play Billing; only these purchases are verified and returned
        // with their JSON and signature.
        if (purchase.getPurchaseState() == 1)
        {
          String response = purchase.getOriginalJson();
          String signature = purchase.getSignature();

          Purchase verifiedPurchase = PurchaseVerifier.vp(response, signature);

          if (verifiedPurchase == null) {
            err("InAppBilling", "Purchase signature verification FAILED");
            ll_info(1,3,"Purchase signature verification FAILED");

            arg0.putInt("a4", -1003);

            if (listener != null) {
              listener.onResult(arg0);
            }
          } else if (listener != null) {
            // A verified purchase is reported only when a listener is set.
            arg0.putInt("a4", 0);
            arg0.putString("a7", response);
            arg0.putString("a8", signature);
            logDebug("InAppBilling", "Purchase signature successfully verified.");
            ll_info(5,4,"Purchase signature successfully verified.");

            listener.onResult(arg0);
          }
        } else if (purchase.getPurchaseState() == 2)
        {
          // State 2 is PENDING in Play Billing and is reported as -1013.
          logDebug("InAppBilling", "Purchase state Pending.");
          ll_info(2,4,"Purchase canceled.");

          arg0.putInt("a4", -1013);

          if (listener != null) {
            listener.onResult(arg0);
          }
        } else {
          // Any other purchase state maps to -1006.
          err("InAppBilling", "Unknown purchase state: " + result.getResponseCode());
          ll_info(1,3,"Unknown purchase state: " + result.getResponseCode());

          arg0.putInt("a4", -1006);

          if (listener != null) {
            listener.onResult(arg0);
          }
        }
      }

    }
    else if (result.getResponseCode() == 1) {
      // Response 1 is USER_CANCELED and becomes -1005; every other failure passes the raw response
      // code through under "a4".
      logDebug("InAppBilling", "Purchase canceled.");
      ll_info(2,4,"Purchase canceled.");

      arg0.putInt("a4", -1005);

      if (listener != null)
        listener.onResult(arg0);
    }
    else {
      err("InAppBilling", "Purchase failed, ResponseCode: " + result.getResponseCode() + ". DebugMessage: " + result.getDebugMessage());
      ll_info(1,3,"Purchase failed, ResponseCode: " + result.getResponseCode() + ". DebugMessage: " + result.getDebugMessage());

      arg0.putInt("a4", result.getResponseCode());

      if (listener != null)
        listener.onResult(arg0);
    }
  }

  public String getErrorMessage(int errorCode)
  {
    return "";
  }

  /**
   * Replaces the context used to start pending tasks; billingClient is not rebuilt.
   */
  public void setContext(Context ctx)
  {
    context = ctx;
  }

  /**
   * Looks up string constants from table 0 of InAppBilling, used here as bundle keys and as the
   * reflective method name.
   */
  private static final String GET_STR_CONST(int a) {
    return InAppBilling.getConstant(0, a); }
}
