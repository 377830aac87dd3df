/*
 * Fragment with radio buttons for the device's sound modes. onCreateView inflates the layout, and
 * onActivityCreated finds the buttons, attaches the listeners and hides sing and band for
 * dual-input devices. A selection made while ready is true is turned into a mode number, recorded
 * on the host and sent to the host's device. The buttons are then disabled for one second until
 * ModeEnableRunnable restores them. The host must be an AdvancedSettingsFragment.
 */
package app.recording;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import checks.CollectionChecks;

public class ModeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public RadioButton acousticButton;
    public MotivApplication app;
    public RadioButton bandButton;
    public RadioButton flatButton;
    public boolean hasDualInput;
    public ModeHost host;
    /**
     * Reset to 0 each time the view is created.
     */
    public int lastMode;
    public RadioGroup modeGroup;
    public RadioButton singButton;
    public TextView titleView;
    public RadioButton vocalButton;
    public View view;
    /**
     * onCheckedChanged ignores every selection while this is false.
     */
    public boolean ready = false;
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A press clicks the button and consumes the event. A release sends the change. Other
            // actions pass through.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.performClick();
                return true;
            }
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // The release path calls onCheckedChanged with the touched button's id even when that
            // button was already checked, so tapping the current mode sends it again.
            ModeFragment.this.onCheckedChanged(ModeFragment.this.modeGroup, view.getId());
            return true;
        }
    };

    public void updateChannelVisibility(int vendorId, int productId) {
        boolean dualInput = CollectionChecks.isDualInput(vendorId, productId);
        // Also changes which mode numbers acoustic and flat send in onCheckedChanged.
        this.hasDualInput = dualInput;
        // Dual-input devices hide sing and band.
        if (dualInput) {
            this.singButton.setVisibility(View.GONE);
            this.bandButton.setVisibility(View.GONE);
        } else {
            this.singButton.setVisibility(View.VISIBLE);
            this.bandButton.setVisibility(View.VISIBLE);
        }
    }

    public void setModeButtonsEnabled(boolean enabled) {
        this.vocalButton.setEnabled(enabled);
        this.singButton.setEnabled(enabled);
        this.flatButton.setEnabled(enabled);
        this.acousticButton.setEnabled(enabled);
        this.bandButton.setEnabled(enabled);
        // Disabled buttons are drawn at half opacity.
        float alpha = enabled ? 1.0f : 0.5f;
        this.vocalButton.setAlpha(alpha);
        this.singButton.setAlpha(alpha);
        this.flatButton.setAlpha(alpha);
        this.acousticButton.setAlpha(alpha);
        this.bandButton.setAlpha(alpha);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        // Views are looked up and listeners attached on every creation, with or without saved state.
        this.app = (MotivApplication) getActivity().getApplication();
        // Uses the view stored by onCreateView, which runs before this callback.
        RadioGroup radioGroup = (RadioGroup) this.view.findViewById(R.id.rgrp_mode);
        this.modeGroup = radioGroup;
        radioGroup.setOnCheckedChangeListener(this);
        this.titleView = (TextView) this.view.findViewById(R.id.txt_title);
        this.vocalButton = (RadioButton) this.view.findViewById(R.id.rbtn_vocal);
        this.singButton = (RadioButton) this.view.findViewById(R.id.rbtn_sing);
        this.flatButton = (RadioButton) this.view.findViewById(R.id.rbtn_flat);
        this.acousticButton = (RadioButton) this.view.findViewById(R.id.rbtn_acoustic);
        this.bandButton = (RadioButton) this.view.findViewById(R.id.rbtn_band);
        this.vocalButton.setOnTouchListener(this.touchListener);
        this.singButton.setOnTouchListener(this.touchListener);
        this.flatButton.setOnTouchListener(this.touchListener);
        this.acousticButton.setOnTouchListener(this.touchListener);
        this.bandButton.setOnTouchListener(this.touchListener);
        // Initial visibility comes from the vendor and product IDs reported by the application's
        // device bridge.
        updateChannelVisibility(this.app.deviceBridge.getVendorId(), this.app.deviceBridge.getProductId());
        super.onActivityCreated(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_mode, viewGroup, false);
        this.view = inflate;
        this.lastMode = 0;
        return inflate;
    }

    /**
     * Maps the checked button to a mode number. Single-input: vocal 1, sing 2, acoustic 3, band 4,
     * flat 5. Dual-input, where sing and band are hidden: acoustic 2, flat 3. An unknown id sends
     * -1.
     */
    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int mode;
        if (this.ready) {
            switch (checkedId) {
                case R.id.rbtn_acoustic:
                    mode = this.hasDualInput ? 2 : 3;
                    break;
                case R.id.rbtn_band:
                    mode = 4;
                    break;
                case R.id.rbtn_flat:
                    mode = this.hasDualInput ? 3 : 5;
                    break;
                case R.id.rbtn_sing:
                    mode = 2;
                    break;
                case R.id.rbtn_vocal:
                    mode = 1;
                    break;
                default:
                    mode = -1;
                    break;
            }
            ((AdvancedSettingsFragment) this.host).appliedMode = mode;
            ((AdvancedSettingsFragment) this.host).deviceController.device.setMode(mode);
            // Disabling the buttons for 1000 ms spaces mode changes apart. ModeEnableRunnable then
            // re-enables them and asks the host to refresh its gain fragments.
            setModeButtonsEnabled(false);
            new Handler(Looper.getMainLooper()).postDelayed(new ModeEnableRunnable(this), 1000L);
        }
    }

    /**
     * Marker interface with no methods; the host is cast to AdvancedSettingsFragment where it is
     * used.
     */
    public interface ModeHost {}
}
