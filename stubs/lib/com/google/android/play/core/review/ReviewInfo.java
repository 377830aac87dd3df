package com.google.android.play.core.review;

import android.app.PendingIntent;

/**
 * Stand-in for Play Core's ReviewInfo (the Play review service is an outside service): what a
 * review request hands back, the intent that shows the review flow and whether it shows nothing.
 */
public abstract class ReviewInfo {
    public abstract PendingIntent pendingIntent();

    public abstract boolean isNoOp();
}
