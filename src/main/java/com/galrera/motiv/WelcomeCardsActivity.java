/*
 * Shows the welcome cards and, while open, listens for connection changes from the app's
 * UsbController. It registers in onCreate and clears the slot in onDestroy only if the slot still
 * holds this activity. A connected and configured device opens the tip dialog, and a disconnect
 * resets the presenter. A connection without configuration does nothing.
 */
package com.galrera.motiv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Button;

import app.core.MediaStoreUtils;

import app.motiv.callbacks.WelcomeCloseListener;

import app.motiv.callbacks.WelcomeLearnMoreListener;

@SuppressLint({"InflateParams"})
public class WelcomeCardsActivity extends ScreenAwakeActivity implements UsbController.ConnectionListener {

    public MediaStoreUtils presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.welcome_cards);

        this.presenter = new MediaStoreUtils();
        this.app.controller.connectionListener = this;

        final Button doneButton = (Button) this.findViewById(R.id.doneButton);
        final Button learnMoreButton = (Button) this.findViewById(R.id.learnMoreButton);

        doneButton.setOnClickListener(new WelcomeCloseListener(this));
        learnMoreButton.setOnClickListener(new WelcomeLearnMoreListener(this));
    }

    // Back is swallowed, so the activity does not close on back.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        // Another screen may have taken the slot since this one registered. Clearing it only when
        // it still points here keeps that other registration.
        if (this.app.controller.connectionListener == this) {
            this.app.controller.connectionListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionChanged(boolean connected, boolean configured) {
        if (connected) {
            if (configured) {
                this.presenter.showTipDialog(this);
            }
        } else {
            this.presenter.reset();
        }

    }

}
