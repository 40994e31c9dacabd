package com.landenex.android.paychannel.google;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the billing client's purchases listener, so every billing-flow result launched on
 * this client comes back through onPurchasesUpdated.
 */
class GooglePayHelper implements PurchasesUpdatedListener {

    private static final String TAG = "GooglePayHelper";

    /**
     * Set in the constructor and cleared in onDestroy; only startConnect checks it for null, so
     * the other methods must run between those two calls.
     */
    private BillingClient billingClient;

    /**
     * Created once by startQuery; a non-null value is what makes later startQuery calls return
     * early.
     */
    private Timer timer;
    /**
     * Replaced on every purchase call, so results delivered through onPurchasesUpdated, startPay,
     * verify and consume go to the most recent caller's callback.
     */
    private IPurchaseCallback purchaseCallback;
    /**
     * Used only on the query path; consumePurchase leaves query-path purchases unconsumed while it
     * is null.
     */
    private IQueryPurchasesCallback queryPurchasesCallback;
    /**
     * Also handed to queryPurchases by the timer; it comes from the constructor rather than from
     * purchase and is cleared in onDestroy.
     */
    private Activity updateActivity;  // onPurchasesUpdated中使用的activity
    /**
     * True from a successful launchBillingFlow until the flow settles: an error in
     * onPurchasesUpdated, a verify error other than 1029, or the purchase-path consume callback.
     * While true, the timer skips its query.
     */
    private boolean isPurchase = false;

    /**
     * Purchase a given product
     */
    protected void purchase(final Activity activity, String payInfoJson, final IPurchaseCallback purchaseCallback) {
        landenexLog.d("GooglePay, purchase, "+payInfoJson);
        this.purchaseCallback = purchaseCallback;
        // payInfoJson must carry string fields productId, accessToken and payLoad; if one is
        // missing, get returns null and getAsString throws before any callback runs.
        JsonObject gsonPayInfo = landenexGsonUtil.fromJson(payInfoJson, JsonObject.class);
        String productId = gsonPayInfo.get("productId").getAsString();
        final String accessToken = gsonPayInfo.get("accessToken").getAsString(); //channel-sdk的登录access-token。(非google登录)
        final String payLoad = gsonPayInfo.get("payLoad").getAsString(); // 计费点参数，channel-sdk计费点信息
        landenexLog.d("GooglePay, purchase, "+productId);

        // The connection is started only by startQuery, so purchase fails here until startQuery
        // has run and billing setup has finished.
        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, purchase, google billing unavailable.");
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }
            return;
        }

        // query product-details
        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()))
                .build();

        // 查询一次性（消耗型）商品
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                      QueryProductDetailsResult queryProductDetailsResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            landenexLog.d("GooglePay, onProductDetailsResponse, billingResult is ok");
                            List<ProductDetails> resultList = queryProductDetailsResult.getProductDetailsList();
                            if (!resultList.isEmpty()) {
                                final ProductDetails productDetails = resultList.get(0);
                                long priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                // Micros are millionths of the currency unit: 9990000 / 1000000f =
                                // 9.99 is formatted as "9.99". In a locale with a comma decimal it
                                // formats as "9,99" and the replace turns it back into "9.99", so
                                // the server always gets a dot decimal.
                                String price = String.format(Locale.getDefault(),"%.2f", priceMicros/1000000f).replace(',','.');
                                landenexLog.d("GooglePay, onProductDetailsResponse, begin call sdk server order, "+productId+","+price);
                                // The server order is created before Google Play is shown, and the
                                // order id from its reply is carried into the billing flow.
                                SdkServerApi.order(activity, productId, price, productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(), accessToken, payLoad, new IServerApiCallBack() {
                                    @Override
                                    protected void onError(int code, String msg) {
                                        super.onError(code, msg);
                                        landenexLog.e("GooglePay, SdkServerApi.order onError, "+code+","+msg);
                                        // 交易(sdk-server)失败，回调-支付失败
                                        if (purchaseCallback != null) {
                                            purchaseCallback.onFailed(code, "server error: "+msg);
                                        }
                                    }

                                    @Override
                                    protected void onResponse(JsonObject jsonObject) {
                                        landenexLog.d("GooglePay, SdkServerApi.order onResponse, "+jsonObject.toString());
                                        String orderId = ""; // 交易grpc生成的sdk-order-id
                                        // order_id is optional in the reply; when it is absent the
                                        // empty string is passed on.
                                        JsonElement elementOrderId = jsonObject.get("order_id");
                                        if (elementOrderId != null) {
                                            orderId = elementOrderId.getAsString();
                                        }
                                        // can_pay false ends the flow as a success with the order
                                        // id without opening Google Play, while true launches the
                                        // billing flow.
                                        boolean canPay = jsonObject.get("can_pay").getAsBoolean();
                                        //允许支付，发起订单支付
                                        if (!canPay) {
                                            landenexLog.w("GooglePay, SdkServerApi.order onResponse, cant pay");
                                            purchaseCallback.onSuccess(orderId);
                                        } else {
                                            startPay(activity, productDetails, orderId);
                                        }
                                    }
                                });
                            } else {
                                landenexLog.e("GooglePay, onProductDetailsResponse resultList is empty. ");
                                // The failure carries the OK response code, because the query
                                // itself succeeded but returned no product.
                                purchaseCallback.onFailed(billingResult.getResponseCode(), "not found product information in google shop");
                            }
                        } else {
                            landenexLog.e("GooglePay, onProductDetailsResponse Failed. code: " + billingResult.getResponseCode() + ",msg: "+ billingResult.getDebugMessage());
                            purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * callback by google
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list with an OK code falls to the else branch and is reported as a failure
        // carrying the OK code.
        if((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && purchases != null) {
            //支付成功
            landenexLog.d("GooglePay, onPurchasesUpdated, succeed");
            for (Purchase purchase: purchases) {
                //TODO PENDING状态如何处理
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    // Uses the constructor's activity rather than the one passed to purchase.
                    handlePurchase(updateActivity, purchase, false);
                }
            }
        } else {
            // Clearing the flag lets the timer resume queries after a cancelled or failed flow.
            isPurchase = false;
            // Handle any other error codes.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " + billingResult.getResponseCode() + ". msg: "+ billingResult.getDebugMessage());
                if (purchaseCallback != null) {
                    purchaseCallback.onFailed(BillingClient.BillingResponseCode.USER_CANCELED, "user cancel.");
                }
            } else {
                landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " + billingResult.getResponseCode() + ". msg: "+ billingResult.getDebugMessage());
                if (purchaseCallback != null) {
                    purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        }
    }

    /**
     * Builds the client with this object as listener and pending one-time purchases enabled, but
     * does not connect; startQuery starts the connection.
     */
    protected GooglePayHelper(Activity activity) {
        this.updateActivity = activity;
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Stops the timer, closes the connection and drops the client and activity; a reconnect that
     * is still queued then finds billingClient null and stops.
     */
    protected void onDestroy() {
        landenexLog.d("GooglePay, onDestroy.");
        timer.cancel();
        billingClient.endConnection();
        billingClient = null;
        updateActivity = null;
    }

    protected void setQueryPurchasesCallback(IQueryPurchasesCallback queryPurchasesCallback) {
        landenexLog.d("GooglePay, setQueryPurchasesCallback.");
        this.queryPurchasesCallback = queryPurchasesCallback;
    }

    /**
     * Only the first call creates the timer and starts the connection; later calls only log.
     */
    protected void startQuery() {
        landenexLog.d("GooglePay, startQuery");
        if (timer != null) {
            return;
        }
        timer = new Timer();
        // Runs first with no delay, then every 300000 ms (5 minutes). Since the connection below
        // is set up asynchronously, the immediate run can find the client not ready and skip that
        // round.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipped while a flow launched by startPay is unsettled, so the query does not
                // handle a purchase that the flow path is also handling.
                if (isPurchase) {
                    return;
                }
                queryPurchases(updateActivity);
            }
        }, 0, 5*60*1000);
        startConnect();
    }


    /**
     *  查询google中已购买的订单，之后进行服务端验证
     */
    private void queryPurchases(final Activity activity) {
        // When the client is not ready, this round is skipped and the next try comes with the next
        // timer tick.
        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, queryPurchases, billingClient is not ready");
            return;
        }
        landenexLog.d("GooglePay, queryPurchases start.");
        final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            landenexLog.d("GooglePay, queryPurchasesAsync."+billingResult.toString());
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    // Each PURCHASED entry is verified and then consumed; one left unconsumed, for
                    // example after a failed verify, is returned again by later queries.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(activity, purchase, true);
                    }
                }
            }
        });
    }

    private void handlePurchase(final Activity activity, final Purchase purchase, final boolean isQuery) {
        // The readiness check applies only to purchase-flow results; query results come from
        // queryPurchases, which has already checked it.
        if (!billingClient.isReady() && !isQuery) {
            landenexLog.e("GooglePay, handlePurchase: google billing unavailable.");
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }
            return;
        }
        landenexLog.d("GooglePay, handlePurchase, "+purchase.toString()+", start SdkServerApi.verify");
        // 购买验证
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        Objects.requireNonNull(accountIdentifiers);
        SdkServerApi.verify(activity, accountIdentifiers.getObfuscatedProfileId(), purchase.getPurchaseToken(), purchase.getProducts().get(0), new IServerApiCallBack() {
            @Override
            protected void onError(int code, String msg) {
                landenexLog.e("GooglePay, SdkServerApi.verify failed: " + code + " . " +msg);
                super.onError(code, msg);
                // Code 1029 still consumes the purchase, but verifyFailed true stops
                // consumePurchase from reporting success; on the purchase path its consume
                // callback resets isPurchase.
                if (code == 1029) {
                    consumePurchase(purchase, isQuery, true);
                    return;
                }
                // Other errors leave the purchase unconsumed, so a later queryPurchases run finds
                // it again; only purchase-path results report the failure.
                isPurchase = false;
                // 交易(sdk-server)失败，回调-支付失败
                if (!isQuery && purchaseCallback != null) {
                    purchaseCallback.onFailed(code, msg);
                }
            }

            @Override
            protected void onResponse(JsonObject jsonObject) {
                landenexLog.d("GooglePay, SdkServerApi.verify succeed");
                consumePurchase(purchase, isQuery, false);
            }
        });
    }

    private void consumePurchase(final Purchase purchase, final boolean isQuery, final boolean verifyFailed) {
        // Returns without consuming when the callback for this path is missing, which leaves the
        // purchase for a later query.
        if (isQuery && queryPurchasesCallback == null) { //查询需要，但是cb为空
            landenexLog.d("GooglePay, consumePurchase, isQuery and queryPurchasesCallback is null");
            return;
        }
        if (!isQuery && purchaseCallback == null) { //支付需要，但是cb为空
            landenexLog.d("GooglePay, consumePurchase, not isQuery and purchaseCallback is null");
            return;
        }
        landenexLog.d("GooglePay, consumePurchase: " + purchase.toString()+", start consumeAsync");
        ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            // Only the purchase path owns isPurchase; consumes on the query path leave it alone.
            if(!isQuery) {
                isPurchase = false;
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                landenexLog.d("GooglePay, consumeAsync success. json: "+purchase.getOriginalJson());

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                Objects.requireNonNull(accountIdentifiers);
                // The account id holds the order id that startPay put there, so it matches the id
                // the server order returned.
                String orderId = accountIdentifiers.getObfuscatedAccountId(); //sdkOrderId
                if(!isQuery && !verifyFailed && purchaseCallback != null) {
                    purchaseCallback.onSuccess(orderId);
                } else if(isQuery && !verifyFailed && queryPurchasesCallback != null) {
                    queryPurchasesCallback.onPurchasesFound(orderId);
                }
                // 更新 purchaseEvent
                trackPurchaseEvent(purchase);
            } else {
                landenexLog.e("GooglePay, consumeAsync failed. code: " + billingResult.getResponseCode() + ". msg: " +billingResult.getDebugMessage());
                // A consume failure on the query path is only logged; the unconsumed purchase
                // shows up again on the next query.
                if (!isQuery && purchaseCallback != null) {
                    purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        });
    }

    private void startPay(Activity activity, ProductDetails productDetails, String orderId) {
        landenexLog.d("GooglePay, start pay, "+orderId);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        // Build and launch the billing flow.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(orderId).setObfuscatedProfileId(orderId).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            landenexLog.d("GooglePay, startPay success");
            isPurchase = true;
        } else {
            landenexLog.e("GooglePay, startPay Failed. code: " + billingResult.getResponseCode() + ",msg: " + billingResult.getDebugMessage());
            purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }


    private void startConnect() {
        // Also reached from queued retries, which may run after onDestroy has cleared the client.
        if (billingClient == null) {
            landenexLog.e("GooglePay, startConnect, billingClient is null!");
            return;
        }
        landenexLog.d("GooglePay, startConnect");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                landenexLog.e("GooglePay, Google Billing Client Disconnected ");
                // new Handler() binds to the Looper of the thread running this callback, and the
                // reconnect is posted there with no delay.
                new Handler().post(GooglePayHelper.this::startConnect);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String tip;
                // A failed setup schedules another startConnect after 3000 ms; success only logs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    tip = "GooglePay, Google Billing Client Connection success!";
                } else {
                    // retry the connection in 3000ms when code is not OK
                    new Handler().postDelayed(GooglePayHelper.this::startConnect, 3000);
                    tip = "GooglePay, Google Billing Client Connection failed! code: " + billingResult.getResponseCode() + " ,msg: " + billingResult.getDebugMessage();
                }
                landenexLog.i(tip);
            }
        });
    }

    /**
     * Only logs the purchase JSON.
     */
    private void trackPurchaseEvent(Purchase purchase) {
        landenexLog.d("GooglePay, trackPurchaseEvent, json: " + purchase.getOriginalJson());
    }
}
