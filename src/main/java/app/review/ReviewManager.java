/*
 * Stores the app's package name. When ServiceUtils reports the service available, it also sets up
 * a ServiceHost for the in-app review service, reached through an explicit Play Store intent.
 */
package app.review;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import app.service.ServiceHost;
import app.service.ServiceUtils;
import binding.ServiceCallbacks;
import logging.Logger;

@SuppressLint("RestrictedApi")
public final class ReviewManager {
    public static final Logger LOGGER = new Logger("ReviewService");
    public final String packageName;
    public ServiceHost connector;

    public ReviewManager(Context context) {
        this.packageName = context.getPackageName();
        // When the service is not available, connector stays null, so users of this class must
        // check it first.
        if (ServiceUtils.isAvailable(context)) {
            Intent intent = (new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")).setPackage("com.android.vending");
            this.connector = new ServiceHost(context, LOGGER, "com.google.android.finsky.inappreviewservice.InAppReviewService", intent, ServiceCallbacks.DEFAULT_CALLBACKS, null);
        }

    }
}
