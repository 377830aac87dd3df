package com.google.android.play.core.assetpacks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.oblanex.ExtractionServiceBinder;

/**
 * Stand-in for Play asset delivery's foreground service that extracts downloaded asset packs (the
 * Play asset-pack service is an outside service): it extracts nothing. Bound in-process, it hands
 * out itself.
 */
public class ExtractionForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new ExtractionServiceBinder(this);
    }
}
