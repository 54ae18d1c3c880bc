package com.cyvania.common.billing;

import com.android.vending.billing.InAppBillingService;
import com.cyvania.common.BaseActivity;
import com.cyvania.shared.BaseApp;
import com.cyvania.shared.BaseSettings;

/**
 * A screen that asks the store whether the remove-ads item is owned and sells it. billingApp and
 * billingSettings must be set before billing starts.
 */
public class AdActivity extends BaseActivity {
    public BaseApp billingApp;
    public BaseSettings billingSettings;

    /**
     * Sets adsMode to 1 when the store says remove-ads is owned, else 0, stores it, then calls
     * onBillingUpdated.
     */
    public void startBilling() {
        billingSettings.adsMode = InAppBillingService.isOwned(billingApp.removeAdsSku) ? 1 : 0;
        billingSettings.removeAdsLastCheckMillis = System.currentTimeMillis();
        billingSettings.putPref("MonetizerAdsMode", billingSettings.adsMode);
        billingSettings.putPref("MonetizerRemoveAdsLastCheckMillis", billingSettings.removeAdsLastCheckMillis);
        onBillingUpdated();
    }

    public void purchaseRemoveAds() {
        billingSettings.removeAdsLastRequestMillis = System.currentTimeMillis();
        billingSettings.putPref("MonetizerRemoveAdsLastRequestMillis", billingSettings.removeAdsLastRequestMillis);
        InAppBillingService.purchase(billingApp.removeAdsSku);
        startBilling();
    }

    public void onBillingUpdated() {}
}
