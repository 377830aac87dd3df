package app.recording;

import android.view.View;

/**
 * Marks the record text important for accessibility, or retries every 500 ms while neither flag is set.
 */
class AccessibilityUpdater implements Runnable {
    private final RecordingFragment host;
    private final boolean skipWait;
    private final boolean forceAccessible;

    AccessibilityUpdater(RecordingFragment host,
                         boolean skipWait,
                         boolean forceAccessible) {
        this.host = host;
        this.skipWait = skipWait;
        this.forceAccessible = forceAccessible;
    }

    @Override
    public void run() {
        if (!skipWait && !forceAccessible) {
            // The next check reads the focus again.
            host.handler.postDelayed(new AccessibilityUpdater(host,
                    host.doneText.isAccessibilityFocused(),
                    host.recordButton.isAccessibilityFocused()), 500L);
            return;
        }
        host.recordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
