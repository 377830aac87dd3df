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

/**
 * Radio group for the device mode. A pick sends a mode number to the host's bridge, then locks the
 * buttons for one second.
 */
public class ModeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public RadioButton acousticButton;
    public MotivApplication app;
    public RadioButton bandButton;
    public RadioButton flatButton;
    public boolean hasDualInput;
    public ModeHost host;
    public int lastMode;
    public RadioGroup modeGroup;
    public RadioButton singButton;
    public TextView titleView;
    public RadioButton vocalButton;
    public View view;
    public boolean ready = false;
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // 0 is ACTION_DOWN, which clicks the button and consumes the event. 1 is ACTION_UP,
            // which sends the change. Other actions pass through.
            if (motionEvent.getAction() == 0) {
                view.performClick();
                return true;
            }
            if (motionEvent.getAction() != 1) {
                return false;
            }
            ModeFragment.this.onCheckedChanged(ModeFragment.this.modeGroup, view.getId());
            return true;
        }
    };

    public void updateChannelVisibility(int i, int i2) {
        boolean p = CollectionChecks.isDualInput(i, i2);
        this.hasDualInput = p;
        // Dual-input devices hide sing and band. 8 is GONE and 0 is VISIBLE.
        if (p) {
            this.singButton.setVisibility(8);
            this.bandButton.setVisibility(8);
        } else {
            this.singButton.setVisibility(0);
            this.bandButton.setVisibility(0);
        }
    }

    public void setModeButtonsEnabled(boolean z) {
        this.vocalButton.setEnabled(z);
        this.singButton.setEnabled(z);
        this.flatButton.setEnabled(z);
        this.acousticButton.setEnabled(z);
        this.bandButton.setEnabled(z);
        // Disabled buttons are dimmed to half opacity.
        float f = z ? 1.0f : 0.5f;
        this.vocalButton.setAlpha(f);
        this.singButton.setAlpha(f);
        this.flatButton.setAlpha(f);
        this.acousticButton.setAlpha(f);
        this.bandButton.setAlpha(f);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        // Views are looked up and listeners attached on every creation, with or without saved state.
        {
            this.app = (MotivApplication) getActivity().getApplication();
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
            updateChannelVisibility(this.app.deviceBridge.getVendorId(), this.app.deviceBridge.getProductId());
        }
        super.onActivityCreated(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_mode, viewGroup, false);
        this.view = inflate;
        this.lastMode = 0;
        return inflate;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        int i2;
        // Changes are ignored until ready is set.
        if (this.ready) {
            // The numbers differ by input type: acoustic is 2 on dual input and 3 otherwise, flat
            // is 3 or 5. An unknown id sends -1.
            switch (i) {
                case R.id.rbtn_acoustic:
                    i2 = this.hasDualInput ? 2 : 3;
                    break;
                case R.id.rbtn_band:
                    i2 = 4;
                    break;
                case R.id.rbtn_flat:
                    i2 = this.hasDualInput ? 3 : 5;
                    break;
                case R.id.rbtn_sing:
                    i2 = 2;
                    break;
                case R.id.rbtn_vocal:
                    i2 = 1;
                    break;
                default:
                    i2 = -1;
                    break;
            }
            ((AdvancedSettingsFragment) this.host).appliedMode = i2;
            ((AdvancedSettingsFragment) this.host).deviceController.device.setMode(i2);
            setModeButtonsEnabled(false);
            // Buttons stay disabled for one second. ModeEnableRunnable then turns them back on.
            new Handler(Looper.getMainLooper()).postDelayed(new ModeEnableRunnable(this), 1000L);
        }
    }

    public interface ModeHost {}
}
