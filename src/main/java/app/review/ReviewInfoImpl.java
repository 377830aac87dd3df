/*
 * Immutable value that holds a review flow's pending intent and a no-op flag. It compares equal to
 * any ReviewInfo with the same values.
 */
package app.review;

import android.app.PendingIntent;

import com.google.android.play.core.review.ReviewInfo;

import java.util.Objects;

public final class ReviewInfoImpl extends ReviewInfo {
    public final PendingIntent pendingIntent;
    public final boolean isNoOp;

    public ReviewInfoImpl(PendingIntent pendingIntent, boolean isNoOp) {
        // Null is rejected here, so equals, hashCode and toString can use pendingIntent without
        // checks.
        Objects.requireNonNull(pendingIntent, "Null pendingIntent");
        this.pendingIntent = pendingIntent;
        this.isNoOp = isNoOp;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof ReviewInfo) {
                ReviewInfo reviewInfo = (ReviewInfo)o;
                // Comparing through pendingIntent() and isNoOp() lets any ReviewInfo with equal values count as
                // equal, not just this class.
                if (this.pendingIntent.equals(reviewInfo.pendingIntent()) && this.isNoOp == reviewInfo.isNoOp()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The flag adds 1231 when true and 1237 when false, the same values as Boolean.hashCode;
        // the int multiply may overflow and wrap.
        return (this.pendingIntent.hashCode() ^ 1000003) * 1000003 ^ (true != this.isNoOp ? 1237 : 1231);
    }

    @Override
    public final String toString() {
        String intentText = this.pendingIntent.toString();
        boolean noOp = this.isNoOp;
        // The builder is sized as the intent text plus 40: the fixed text is 35 characters, and
        // "false" adds up to 5 more.
        return (new StringBuilder(intentText.length() + 40)).append("ReviewInfo{pendingIntent=").append(intentText).append(", isNoOp=").append(noOp).append("}").toString();
    }

    @Override
    public final PendingIntent pendingIntent() {
        return this.pendingIntent;
    }

    @Override
    public final boolean isNoOp() {
        return this.isNoOp;
    }
}
