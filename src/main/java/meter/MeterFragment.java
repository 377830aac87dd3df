/*
 * Shows live audio levels as mono or stereo bar meters with overload indicators. onCreateView
 * inflates the layout, hides both meter containers and creates one peak and one release
 * DecayFilter per channel. onLevels shows the container that matches the channel count and runs
 * each level through that channel's two filters. updateMeter then scales the results to the bar's
 * pixel width. Bar maxima come from the measured widths at creation, on resume and on each layout
 * switch. A background transparency set before the view exists is applied once the view is
 * created.
 */
package meter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrera.motiv.R;
import com.galrera.motiv.metering.OverloadLed;
import com.galrera.motiv.metering.VuMeterBar;

import analytics2.AmplitudeConverter;

import dsp.AppServices;

import java.util.Locale;

public class MeterFragment extends Fragment {
  public View rootView;
  public LinearLayout meterBackground;
  public LinearLayout monoContainer, stereoContainer;
  public VuMeterBar monoBar, leftBar, rightBar;
  public OverloadLed monoOverload, leftOverload, rightOverload;
  public TextView leftLabel, rightLabel;
  public DecayFilter[] peakFilters;
  public DecayFilter[] releaseFilters;
  public TextView dbText;
  public Locale locale;
  public boolean pendingBackground = false;
  public boolean transparent = false;

  /**
   * The bar maxima are set to each bar's width in pixels, so progress is measured in pixels.
   * Reading the widths inside a posted task lets layout run first; before that the widths can
   * still be zero.
   */
  public final void syncBarMaxToWidth(View view) {
    if (view != null) {
      view.post(new Runnable() {
        @Override
        public void run() {
          monoBar.setMax(monoBar.getWidth());
          leftBar.setMax(leftBar.getWidth());
          rightBar.setMax(rightBar.getWidth());
        }
      });
    }
  }

  /**
   * Before onCreateView has run there is no background view, so the request is only flagged and
   * onCreateView applies it later.
   */
  public void setTransparent(boolean isTransparent) {
    transparent = isTransparent;
    if (meterBackground != null) {
      applyBackground();
    } else {
      pendingBackground = true;
    }
  }

  public void setChannelLabels(AppServices.StereoMode stereoMode) {
    // getString needs an attached fragment; when the fragment is detached the labels are left
    // unchanged.
    if(getActivity() != null && isAdded()){
      if (stereoMode == AppServices.StereoMode.MS_RAW){
        leftLabel.setText(getString(R.string.txt_abbreviation_mid_label));
        rightLabel.setText(getString(R.string.txt_abbreviation_side_label));
      } else {
        leftLabel.setText(getString(R.string.txt_abbreviation_left_label));
        rightLabel.setText(getString(R.string.txt_abbreviation_right_label));
      }
    }
  }

  public void applyBackground() {
    if (meterBackground != null) {
      if (transparent) {
        meterBackground.setBackgroundColor(getActivity().getColor(R.color.color_transparent));
      } else {
        meterBackground.setBackground(getActivity().getDrawable(R.color.color_meter_backgroud));
      }
    }
  }

  /**
   * Progress is the bar max times AmplitudeConverter.toFraction of the value. For example, a max
   * of 300 and a fraction of 0.5 gives 150. The peak marker is never placed below the current
   * progress.
   */
  public final void updateMeter(float current, float maxPeak, float inst, VuMeterBar bar,
      OverloadLed label) {
    bar.setPeak(inst);
    int cur = (int) (bar.getMax() * AmplitudeConverter.toFraction(current));
    bar.setProgress(cur);
    bar.setPeakProgress(Math.max(cur,
        (int) (bar.getMax() * AmplitudeConverter.toFraction(maxPeak))));
    label.setPeak(inst);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_meter, container, false);
    meterBackground = rootView.findViewById(R.id.meter_bg_container);
    monoContainer = rootView.findViewById(R.id.ll_mono_meter);
    stereoContainer = rootView.findViewById(R.id.ll_stereo_meter);
    monoContainer.setVisibility(View.GONE);
    stereoContainer.setVisibility(View.GONE);
    leftBar = rootView.findViewById(R.id.progressBar_left);
    rightBar = rootView.findViewById(R.id.progressBar_right);
    monoBar = rootView.findViewById(R.id.progressBar_mono);
    leftOverload = rootView.findViewById(R.id.ll_left_overload);
    rightOverload = rootView.findViewById(R.id.ll_right_overload);
    monoOverload = rootView.findViewById(R.id.ll_mono_overload);
    leftLabel = rootView.findViewById(R.id.txt_abbreviation_left);
    rightLabel = rootView.findViewById(R.id.txt_abbreviation_right);
    dbText = rootView.findViewById(R.id.textview_metering_db);

    // Both filters rise instantly because their attack time is 0. The peak filter releases over 2
    // s and the release filter over 0.25 s after a hold of 60 calls. All coefficients are derived
    // for 60 calls per second.
    peakFilters = new DecayFilter[2]; // at most two channels
    releaseFilters = new DecayFilter[2];
    for (int i = 0; i < 2; i++) {
      peakFilters[i] = new DecayFilter();
      peakFilters[i].configure(60, 0.0f, 2.0f);
      releaseFilters[i] = new DecayFilter();
      releaseFilters[i].configure(60, 0.0f, 0.25f);
      releaseFilters[i].holdLimit = 1.0f * 60;
      releaseFilters[i].holdCounter = 0;
    }

    syncBarMaxToWidth(rootView);

    locale = Locale.getDefault();

    if (pendingBackground) {
      applyBackground();
      pendingBackground = false;
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The width may have changed while the fragment was paused, so the bar maxima are re-read.
    syncBarMaxToWidth(getView());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Locale newLocale = newConfig.getLocales().get(0);
    // The dB label text is reloaded only when the first locale of the new configuration differs
    // from the one stored in onCreateView.
    if (!this.locale.equals(newLocale)) {
      this.locale = newLocale;
      dbText.setText(getString(R.string.txt_abbreviation_decibel_label));
    }
  }


  /**
   * This must only be called after onCreateView, since it uses the views and filters set up there.
   * levels needs at least channelCount entries, and at least two for stereo. Counts above two
   * update nothing.
   */
  public void onLevels(int channelCount, float[] levels) {

    // A negative first level zeroes all channelCount levels.
    if (levels[0] < 0) {
      for (int chan = 0; chan < channelCount; chan++) {
        levels[chan] = 0;
      }
    }

    // A channel count of zero or less is shown as a silent mono meter.
    if (channelCount <= 0) {
      levels[0] = 0;
    }

    if (channelCount <= 1) {
      // A bar had width zero while it was hidden, so the maxima are re-read after each switch of
      // container.
      if (monoContainer.getVisibility() != View.VISIBLE) {
        monoContainer.setVisibility(View.VISIBLE);
        stereoContainer.setVisibility(View.GONE);
        syncBarMaxToWidth(getView());
      }

      // The peak filter output drives the bar's progress. The held release filter output drives
      // the peak marker, and the raw level drives the peak display and overload LED.
      float maxPeak = peakFilters[0].filter(levels[0]);
      float release = releaseFilters[0].filter(levels[0]);

      float inst = levels[0];
      updateMeter(AmplitudeConverter.toMeterScale(maxPeak),
          AmplitudeConverter.toMeterScale(release),
          AmplitudeConverter.toMeterScale(inst), monoBar, monoOverload);
    } else if (channelCount == 2) {
      if (stereoContainer.getVisibility() != View.VISIBLE) {
        monoContainer.setVisibility(View.GONE);
        stereoContainer.setVisibility(View.VISIBLE);
        syncBarMaxToWidth(getView());
      }

      float maxPeak = peakFilters[0].filter(levels[0]);
      float release = releaseFilters[0].filter(levels[0]);
      float inst = levels[0];
      updateMeter(AmplitudeConverter.toMeterScale(maxPeak),
          AmplitudeConverter.toMeterScale(release),
          AmplitudeConverter.toMeterScale(inst), leftBar, leftOverload);
      maxPeak = peakFilters[1].filter(levels[1]);
      release = releaseFilters[1].filter(levels[1]);
      inst = levels[1];
      updateMeter(AmplitudeConverter.toMeterScale(maxPeak),
          AmplitudeConverter.toMeterScale(release),
          AmplitudeConverter.toMeterScale(inst), rightBar, rightOverload);
    }
  }
}
