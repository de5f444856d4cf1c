/*
 * Subscription purchase dialog that binds to the Play Store in-app billing service when created
 * and offers monthly, yearly and one-time (endless) purchases, plus a restore option. Each choice
 * goes through validateSubscription, which lists the user's owned items from the billing service.
 * An owned item is sent with its signature to MireLioService through executeGetPayment; otherwise
 * a buy intent is launched from the hosting activity. Outcomes arrive as bus events while the
 * dialog is resumed: success logs the purchase to analytics and closes it, and failure shows a
 * toast or, during a restore, closes it.
 */
package com.mirelio.application.dialogs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.PaymentFailureEvent;
import com.mirelio.application.events.PaymentSuccessEvent;
import com.mirelio.application.events.UserConfirmedEvent;
import com.mirelio.application.events.UserConfirmedFailureEvent;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.PaymentUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.manabook.api.error.ManabookException;

public class SubscribeDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Built from double literals through DECIMAL64, so each holds the binary double's value
     * rounded to 16 significant digits, e.g. 2.99 rather than the double's long exact expansion.
     */
    public static final BigDecimal MONTHLY_SUBSCRIPTION_PRICE = new BigDecimal(2.99, MathContext.DECIMAL64);
    public static final BigDecimal YEARLY_SUBSCRIPTION_PRICE = new BigDecimal(29.99, MathContext.DECIMAL64);
    public static final BigDecimal LIFETIME_SUBSCRIPTION_PRICE = new BigDecimal(49.99, MathContext.DECIMAL64);

    public static final String TAG = SubscribeDialog.class.getSimpleName();

    private Button monthlyButton;
    private Button yearlyButton;

    /**
     * Set to false in onCreate; while false, a UserConfirmedEvent reporting an unconfirmed account
     * opens ConfirmAccountDialog.
     */
    private boolean fromButton = false;
    private Button endlessButton;
    private Button restoreButton;

    private TextView title;

    private TextView subtitle;
    private TextView subsubtitle;

    private TextView monthlyLabel;
    private TextView yearlyLabel;
    private TextView endlessLabel;
    /**
     * Set only through the one-argument constructor. When true, the dialog is cancelable and
     * onCreate skips the account check.
     */
    private boolean isFromSettingsDialog;
    private Typeface cookiesNew;
    private Context context;
    private EventBus mBus;
    /**
     * Written by every validateSubscription call; the payment event handlers read it to choose
     * between toast-only and closing the loading dialog.
     */
    private boolean restore;
    AlertDialog endless_terms;
    /**
     * Product id and USD price of the last tapped option, reported to analytics in
     * onPaymentSuccessEvent; the restore button does not change them.
     */
    private String subscriptionType = "";
    private double subscriptionValue = 0.0;

    public SubscribeDialog(){}

    public SubscribeDialog(boolean isFromSettingsDialog){
        this.isFromSettingsDialog = isFromSettingsDialog;
    }

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; every billing call
     * checks it before use.
     */
    private IInAppBillingService mService;

    private ServiceConnection mServiceConn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mBus = EventBus.getInstance();
        // The connection only swaps mService in and out; nothing else waits on it, so a tap before
        // the bind completes finds mService null.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                Log.d(TAG, "InAppBillingService bind");
            }
        };

        // The package is set so the bind intent resolves only to the Play Store app; bindService
        // returns at once and the binder arrives later in onServiceConnected.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        cookiesNew = LayoutUtils.getCookiesNewTypeface(context);
        fromButton = false;

        // The confirmation check runs only when the dialog was not opened from settings.
        if(!isFromSettingsDialog){
            checkAccountStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered while resumed and unregistered in onPause, so bus events posted while paused
        // are not delivered here.
        mBus.register(this);

        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(getActivity());
        // The dialog is closed every time its host pauses, not only when the user leaves it
        // deliberately.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only when a binder is held; after onServiceDisconnected has nulled mService, the
        // unbind is skipped.
        if(mService != null){
            getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, behave as a plain embedded fragment
        if (getDialog() == null){
            setShowsDialog(false);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscribe_dialog, container, false);

        // getDialog() is used without a null check, so this view expects to be shown as a dialog;
        // requestFeature has to run before the window's content is set.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Dialogs not opened from settings ignore back presses and outside touches, so the user
        // has to pick one of the buttons.
        setCancelable(isFromSettingsDialog);
        getDialog().setCanceledOnTouchOutside(isFromSettingsDialog);

        monthlyButton = (Button) view.findViewById(R.id.subscribe_dialog_monthly_button);
        yearlyButton = (Button) view.findViewById(R.id.subscribe_dialog_yearly_button);
        endlessButton = (Button) view.findViewById(R.id.subscribe_dialog_endless_button);
        restoreButton = (Button) view.findViewById(R.id.subscribe_dialog_restore_subscription_button);

        title = (TextView) view.findViewById(R.id.subscribe_dialog_title);
        subtitle = (TextView) view.findViewById(R.id.subscribe_dialog_subtitle);
        subsubtitle = (TextView) view.findViewById(R.id.subscribe_dialog_subsubtitle);

        monthlyLabel = (TextView) view.findViewById(R.id.subscribe_dialog_monthly_label);
        yearlyLabel = (TextView) view.findViewById(R.id.subscribe_dialog_yearly_label);
        endlessLabel = (TextView) view.findViewById(R.id.subscribe_dialog_endless_label);

        setTypefaceToViews();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setButtonsOnClickListener();
    }

    private void setTypefaceToViews(){
        monthlyButton.setTypeface(cookiesNew);
        yearlyButton.setTypeface(cookiesNew);
        endlessButton.setTypeface(cookiesNew);
        restoreButton.setTypeface(cookiesNew);

        title.setTypeface(cookiesNew);
        subtitle.setTypeface(cookiesNew);
        subsubtitle.setTypeface(cookiesNew);

        monthlyLabel.setTypeface(cookiesNew);
        yearlyLabel.setTypeface(cookiesNew);
        endlessLabel.setTypeface(cookiesNew);
    }

    private void setButtonsOnClickListener(){
        monthlyButton.setOnClickListener(this);
        yearlyButton.setOnClickListener(this);
        endlessButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    /**
     * Monthly and yearly start validation at once, while endless first asks for confirmation.
     * Restore checks all three products with restore set to true, so nothing new is bought and
     * each owned product found is sent to the service.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.subscribe_dialog_monthly_button:
                Log.d(TAG, "subscribe_dialog_monthly_button");
                subscriptionType = "mirelio_monthly_subscription";
                subscriptionValue = 2.99;
                // Stored before validation; validateSubscription overwrites it when it finds the
                // item already owned.
                Preferences.setPaymentType(getActivity(), "subscription");
                validateSubscription("mirelio_monthly_subscription", "subs", false);

                break;
            case R.id.subscribe_dialog_yearly_button:
                Log.d(TAG, "subscribe_dialog_yearly_button");
                subscriptionType = "mirelio_yearly_subscription";
                subscriptionValue = 29.99;
                Preferences.setPaymentType(getActivity(), "subscription");
                validateSubscription("mirelio_yearly_subscription", "subs", false);
                break;
            case R.id.subscribe_dialog_endless_button:
                subscriptionType = "mirelio_endless_subscription";
                subscriptionValue = 49.99;
                showEndlessConditionsDialog();
                break;
            case R.id.subscribe_dialog_restore_subscription_button:
                // The loading dialog is closed only by the payment event handlers, and only while
                // restore is still true.
                App.get().showLoadingDialog(getContext());
                validateSubscription("mirelio_monthly_subscription", "subs", true);
                validateSubscription("mirelio_yearly_subscription", "subs", true);
                // Endless is a one-time product, so it is looked up as inapp rather than subs;
                // this last call leaves restore set to true.
                validateSubscription("mirelio_endless_subscription", "inapp", true);
                break;
        }
    }

    /**
     * Payment type and purchase start only on the positive button; the negative button just closes
     * the confirmation dialog.
     */
    public void showEndlessConditionsDialog() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alert_box.setTitle(context.getResources().getString(R.string.endless_conditions_dialog_title));
        alert_box.setMessage(context.getResources().getString(R.string.endless_conditions_dialog_body));
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(context.getResources().getString(R.string.trial_button_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "subscribe_dialog_endless_button");
                Preferences.setPaymentType(getActivity(), "onetime");
                validateSubscription("mirelio_endless_subscription", "inapp", false);
                dialog.dismiss();
            }
        });
        alert_box.setNegativeButton(context.getResources().getString(R.string.register_info_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        endless_terms = alert_box.create();
        alert_box.show();
    }

    /**
     * With no connection, it shows a non-cancelable error. Retry closes this dialog and then runs
     * the check again, and Cancel only closes this dialog; dismiss here is the fragment's method.
     */
    private void checkAccountStatus(){
        //CHECK IF INTERNET IS AVAILABLE FIRST
        if (Utils.hasInternet(context)) {
            // The answer is expected back on the bus as UserConfirmedEvent or
            // UserConfirmedFailureEvent.
            executeIsUserConfirmed();
        } else {
            AlertDialog.Builder alertDialogReleased = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            alertDialogReleased.setTitle(context.getResources().getString(R.string.error_title));
            alertDialogReleased.setMessage(R.string.error_network_failure_subtitle);
            alertDialogReleased.setCancelable(false);
            alertDialogReleased.setPositiveButton(context.getResources().getString(R.string.payment_confirmemail_retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                    checkAccountStatus();
                }
            });
            alertDialogReleased.setNeutralButton(R.string.register_info_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });

            AlertDialog alert = alertDialogReleased.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    @Subscribe
    public void onUserConfirmed(UserConfirmedEvent event) {
        Log.d(TAG, "Get user status success");
        // Opens ConfirmAccountDialog through the activity's fragment manager only when the account
        // is unconfirmed and fromButton is false.
        if(!event.getIsUserConfirmed() && !fromButton){
            FragmentManager fm = getActivity().getSupportFragmentManager();
            ConfirmAccountDialog confirmAccountDialog = new ConfirmAccountDialog();
            confirmAccountDialog.show(fm, ConfirmAccountDialog.class.getSimpleName());
        }
    }

    @Subscribe
    public void onUserConfirmedFailureEvent(UserConfirmedFailureEvent event) {
        Log.i(TAG, "Get user status failure");

    }

    /**
     * Requests a buy intent from billing API version 3, passing the fixed number as the developer
     * payload string. The purchase screen is started from the activity, so its result goes to the
     * activity's onActivityResult under the given request code. When mService is null, nothing
     * happens at all.
     */
    private void startPurchase(String subscriptionKey, String type) {
        Log.d(TAG, "Start new subscription purchase...");
        try {
            if(mService != null){
                Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), subscriptionKey, type, String.valueOf(672084841));
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                int response = buyIntentBundle.getInt("RESPONSE_CODE");

                // 0: OK, 7: item already owned
                if (response == 0) {
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            65500, new Intent(), 0, 0, 0);
                } else if (response == 7) {
                    Log.w(TAG, "We should have never reached this point.");
                    dismiss();
                } else {
                    Log.e(TAG, "Could not get buy pending intent " + response);
                    Toast.makeText(getContext(), R.string.error_tryagain, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception on buy intent", e);
            sendCrashlyticsEvent(e);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception on buy intent", e);
            sendCrashlyticsEvent(e);
        }
    }

    /**
     * Fills the map with owned subscriptions keyed by product id, and starts with a null token. It
     * recurses with each continuation token until the service returns none. A nonzero response
     * code or a remote error ends the walk, and the map keeps whatever earlier pages added. The
     * three returned lists are read in parallel by index.
     */
    private void getSubscriptions(Map<String, PaymentUtils.Subscription> subscriptions, String continueToken) {
        Log.d(TAG, "Load subscriptions from google play");
        try {
            if (mService == null) {
                // With no binder yet, it shows a toast and returns, leaving the map empty.
                Toast.makeText(getContext(), R.string.error_tryagain, Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "subs", continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0) {
                Log.e(TAG, "Failed to get subscription list " + response);
                return;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            String token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            for (int i = 0; i < ownedSkus.size(); ++i) {
                String sku = ownedSkus.get(i);
                String signature = signatureList.get(i);
                String purchaseData = purchaseDataList.get(i);

                subscriptions.put(sku, new PaymentUtils.Subscription(sku, signature, purchaseData));
            }

            if (token != null) {
                getSubscriptions(subscriptions, token);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception querying subscriptions");
        }
    }

    /**
     * Same paging and error handling as getSubscriptions, but it queries one-time (inapp)
     * products; entries go into the same map shape.
     */
    private void getInapp(Map<String, PaymentUtils.Subscription> subscriptions, String continueToken) {
        Log.d(TAG, "Load subscriptions from google play");
        try {
            if (mService == null) {
                Toast.makeText(getContext(), R.string.error_tryagain, Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0) {
                Log.e(TAG, "Failed to get subscription list " + response);
                return;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            String token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            for (int i = 0; i < ownedSkus.size(); ++i) {
                String sku = ownedSkus.get(i);
                String signature = signatureList.get(i);
                String purchaseData = purchaseDataList.get(i);

                subscriptions.put(sku, new PaymentUtils.Subscription(sku, signature, purchaseData));
            }

            if (token != null) {
                getInapp(subscriptions, token);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception querying subscriptions");
        }
    }

    /**
     * Runs synchronously on the calling thread. It loads owned items of the given type, then
     * either forwards the owned tag for server validation or, outside restore, starts a purchase.
     * Example: tapping yearly while mirelio_yearly_subscription is owned stores "subscription" and
     * calls executeGetPayment with its purchase data and signature. If it is not owned,
     * startPurchase opens the buy flow. In restore mode an unowned tag does nothing.
     */
    private void validateSubscription(String tag, String type, boolean restore) {
        this.restore = restore;
        Map<String, PaymentUtils.Subscription> subscriptions = new HashMap<>();

        if(type.equals("subs")){
            getSubscriptions(subscriptions, null);
        }else{
            getInapp(subscriptions, null);
        }

        Log.d(TAG, "There are " + subscriptions.size() + " active subscriptions");

        if (subscriptions.containsKey(tag)) {
            Log.d(TAG, "Client already has " + tag + " subscription");
            PaymentUtils.Subscription subscription = subscriptions.get(tag);
            // Set here as well because a restore path reaches this point without onClick having
            // stored any payment type.
            Preferences.setPaymentType(getActivity(), type.equals("subs") ? "subscription" : "onetime");
            executeGetPayment(subscription.getResponse(), subscription.getSignature());
        } else {
            if(!restore){
                startPurchase(tag, type);
            }
        }
    }

    @Subscribe
    public void onPaymentFailedEvent(PaymentFailureEvent event){
        ManabookException error = event.getException();
        Log.e(TAG, "Payment failure", error);

        // Outside restore the dialog stays open with a failure toast so another option can be
        // tried; during a restore both the loading dialog and this dialog close.
        if(!restore){
            Toast.makeText(getActivity(), getActivity().getString(R.string.payment_message_failure), Toast.LENGTH_LONG).show();
        }else{
            App.get().dismissLoadingDialog();
            dismiss();
        }
    }

    @Subscribe
    public void onPaymentSuccessEvent(PaymentSuccessEvent event){
        // Only a restore showed the loading dialog, so only then is it closed here.
        if(restore){
            App.get().dismissLoadingDialog();
        }
        Toast.makeText(getActivity(), getActivity().getString(R.string.payment_message_success), Toast.LENGTH_LONG).show();

        AdWordsConversionReporter.reportWithConversionId(
                getActivity().getApplicationContext(),
                "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL",
                "0.00", true);

        // Logs 'Purchase' App Event.
        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        // BigDecimal.valueOf goes through Double.toString, so a stored 29.99 is logged as exactly
        // 29.99 rather than the double's binary expansion.
        logger.logPurchase(BigDecimal.valueOf(subscriptionValue), Currency.getInstance("USD"));

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The same price and product id go to AppsFlyer as revenue and content type, with the
        // currency fixed to USD.
        eventValue.put(AFInAppEventParameterName.REVENUE, subscriptionValue);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, subscriptionType);
        eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");

        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);

        // The dialog closes after any success, restore or new purchase.
        dismiss();
    }

    /**
     * Starts MireLioService with the isUserConfirmed action; this dialog listens for the
     * confirmation events.
     */
    private void executeIsUserConfirmed() {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("isUserConfirmed");
        getActivity().startService(intent);
    }

    /**
     * Passes the purchase data JSON and its signature as extras under the keys response and
     * signature, for MireLioService's payment action.
     */
    private void executeGetPayment(String response, String signature) {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("payment");
        intent.putExtra("response", response);
        intent.putExtra("signature", signature);
        getActivity().startService(intent);
    }

    public void sendCrashlyticsEvent(Exception error){
    }

}
