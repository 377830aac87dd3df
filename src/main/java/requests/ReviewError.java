package requests;

import java.util.Locale;

import app.tasks.StatusException;

/**
 * A failed review request. Error code -1: the Play Store app is not installed or not the official
 * version.
 */
public final class ReviewError extends StatusException {
    public final int errorCode;
    public final int kind;

    public ReviewError(int errorCode, int kind) {
        super(String.format(Locale.US, "Review Error(%d)", errorCode));
        this.errorCode = errorCode;
        this.kind = kind;
    }

    @Override
    public final int getStatusCode() {
        return errorCode;
    }
}
