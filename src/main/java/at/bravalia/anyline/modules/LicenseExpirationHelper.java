/*
 * Two static helpers for an expiring licence. One shows a dialog whose Continue and Pricing
 * buttons run the caller's listeners. The other starts a view intent for the pricing page.
 */
package at.bravalia.anyline.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Tells the user that the licence expires soon, and shows where to renew it. */
public final class LicenseExpirationHelper {

    /**
     * Package-private, so code in this package can open or check the same address.
     */
    static final String PRICING_PAGE = "https://pricing.example.com/";

    private LicenseExpirationHelper() {
    }

    /**
     * A null listener leaves that button only closing the dialog, as AlertDialog does.
     */
    public static void showExpirationDialog(Context context, DialogInterface.OnClickListener onContinue,
            DialogInterface.OnClickListener onPricing) {
        new AlertDialog.Builder(context)
                .setTitle("Licence expires soon")
                .setMessage("The scanning licence of this app expires soon.")
                .setPositiveButton("Continue", onContinue)
                .setNegativeButton("Pricing", onPricing)
                .show();
    }

    public static void showPricingPage(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start the page from a context that is not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRICING_PAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
