/*
 * Shows a card with a slider that sets the balance between the microphone signal and playback, and
 * reports changes to a MixChangeListener. setMixValue turns an incoming mix value into a slider
 * position, and toSliderProgress maps a slider position back, with a small band around the middle
 * that snaps to the centre value 50. SliderChangeListener throttles updates while the user drags
 * and always sends the final value when the drag ends. Accessibility support announces the mix as
 * two numbers that add up to 100, after a one-second delay.
 */
package com.galrera.motiv.advsettings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.fragment.app.Fragment;

import com.galrera.motiv.R;

import h3.SetContentDescriptionRunnable;
import h3.RefreshMonitorLabelsRunnable;

public class MonitorMixFragment extends Fragment {
    // Slider value at the centre of the mix
    private static final int bandEQCenter = 50;

    public MixChangeListener listener;
    public SeekBar slider;
    public TextView micMonitorText;
    public TextView titleText;
    public TextView micLabelText;
    public TextView balanceLabel;
    public TextView playbackLabel;
    public ImageView midpointIcon;
    public View rootView;
    public CardView cardView;
    public ImageView disableView;

    public MonitorMixFragment() {
    }

    /**
     * Each call formats the split, so mix 30 gives 30 and 70, and posts a runnable one second
     * later on the caller's looper, so it must run on a looper thread.
     */
    public static void announceMix(MonitorMixFragment monitorMixFragment, int mix) {
        String announcement = String.format(monitorMixFragment.getResources()
            .getString(R.string.txt_monitor_mix_content_description), mix, 100 - mix);
        new Handler(Looper.myLooper()).postDelayed(new SetContentDescriptionRunnable
            (monitorMixFragment, announcement), 1000);
    }

    /**
     * Reverses the mapping in setMixValue: below 50 the value is scaled up by 50/47.5 and capped
     * at 50, above 50 it drops 5, is scaled up and is floored at 50. Slider values 48 to 53 all
     * read as 50; for example, 53 gives 48*50/47.5 = 50.5, truncated to 50, while 71 gives 69
     * because of truncation.
     */
    public static int toSliderProgress(MonitorMixFragment fmix, int progress) {
        final float expandedRange = 50.f;
        final float compressedRange = 47.5f;
        if (progress < bandEQCenter) {
            progress = Math.min((int) (progress * expandedRange / compressedRange), bandEQCenter);
        } else if (progress > bandEQCenter) {
            progress = Math.max((int) ((progress - 5) * expandedRange / compressedRange), bandEQCenter);
        }

        return progress;
    }

    /**
     * Each view is null-checked because this may run before onCreateView has looked them up.
     */
    public void applyColors(Context context) {
        final int secondaryColor = context.getColor(R.color.color_text_secondary);
        if (titleText != null) {
            titleText.setTextColor(context.getColor(R.color.color_text_primary));
        }
        if (micLabelText != null) {
            micLabelText.setTextColor(secondaryColor);
        }
        if (balanceLabel != null) {
            balanceLabel.setTextColor(secondaryColor);
        }
        if (playbackLabel != null) {
            playbackLabel.setTextColor(secondaryColor);
        }
        if (slider != null) {
            slider.setBackgroundTintList(ColorStateList.valueOf
                (context.getColor(R.color.color_background_slider)));
            slider.setProgressTintList(ColorStateList.valueOf
                (context.getColor(R.color.color_app_branded)));
            slider.setThumbTintList(ColorStateList.valueOf
                (context.getColor(R.color.color_slider_thumb_color)));
        }
        if (cardView != null) {
            cardView.setCardBackgroundColor(context.getColor(R.color.color_card_background_color));
        }
    }

    /**
     * The slider runs in the opposite direction to mix. For example, mix 30 gives progress 70,
     * which is above the centre and becomes 70*47.5/50 = 66.5, truncated to 66, plus 5 = 71;
     * values below 50 are scaled down without the offset, and the positions in between form the
     * centre band.
     */
    public void setMixValue(int mix) {
        final float expandedRange = 50.f;
        final float compressedRange = 47.5f;
        final int max = 100;
        int progress = max - mix;
        // Before the view exists there is no slider to update, so the call is ignored.
        if (slider == null) {
            return;
        }
        slider.setMax(max);
        slider.setEnabled(true);
        int sliderProgress = progress;
        if (progress < bandEQCenter) {
            sliderProgress = (int) (progress * compressedRange / expandedRange);
        } else if (progress > bandEQCenter) {
            sliderProgress = (int) (progress * compressedRange / expandedRange) + 5;
        }

        slider.setProgress(sliderProgress);
        if (micMonitorText != null) {
            micMonitorText.setText(String.valueOf(progress));
        }
        // The midpoint marker is hidden only when the mix sits exactly at the centre.
        if (progress == bandEQCenter) {
            midpointIcon.setVisibility(View.INVISIBLE);
        } else {
            midpointIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater themedInflater,
        ViewGroup container, Bundle savedInstanceState) {
        rootView = themedInflater.inflate
            (R.layout.fragment_monitormix, container, false);
        slider = rootView.findViewById(R.id.sek_monitor_mix);
        micMonitorText = rootView.findViewById(R.id.txt_mic_monitor_invisible);
        titleText = rootView.findViewById(R.id.txt_monitor_mix_title);
        micLabelText = rootView.findViewById(R.id.txt_monitor_mix_mic_label);
        balanceLabel = rootView.findViewById(R.id.txt_monitor_mix_balance_label);
        playbackLabel = rootView.findViewById(R.id.txt_monitor_mix_playback_label);
        midpointIcon = rootView.findViewById(R.id.img_monitor_midpoint);
        cardView = rootView.findViewById(R.id.cardview_monitor_mix);
        disableView = rootView.findViewById(R.id.disable_view);
        if (cardView != null) {
            // An empty click listener makes the card clickable, so taps on it are consumed there
            // and do not reach views beneath it.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        slider.setOnSeekBarChangeListener(new SliderChangeListener());
        ViewCompat.setAccessibilityDelegate(slider, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
                // When the slider gains accessibility focus, the current mix is announced,
                // converted from the slider position the same way notifyMixChanged does it.
                if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    int progress = 100 - toSliderProgress(MonitorMixFragment.this,
                        slider.getProgress());
                    announceMix(MonitorMixFragment.this, progress);
                }
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
            }
        });
        // Runs on every layout pass while the root is visible, and moves focus to the slider each
        // time.
        slider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView.getVisibility() == View.VISIBLE) {
                    slider.requestFocus();
                    slider.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
        // As with the card, the empty listener makes this overlay consume taps instead of letting
        // them through.
        disableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting the runnable defers the label refresh to the view's queue on the UI thread,
        // instead of running it inside onResume.
        rootView.post(new RefreshMonitorLabelsRunnable(this));
    }

    public interface MixChangeListener {
        void onMixChanged(int progress);
    }

    /**
     * Holds the last notified slider value and its time, used only to throttle updates during a
     * drag.
     */
    public class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
        public int lastProgress;
        public long lastUpdateTime;

        private SliderChangeListener() {
        }

        /**
         * Converts the slider position to a mix value and passes it on; listener must be set
         * before the first drag or this call fails.
         */
        public final void notifyMixChanged(int progress) {
            progress = 100 - toSliderProgress(MonitorMixFragment.this, progress);
            if (progress == bandEQCenter) {
                midpointIcon.setVisibility(View.INVISIBLE);
            } else {
                midpointIcon.setVisibility(View.VISIBLE);
            }
            listener.onMixChanged(progress);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (progress == bandEQCenter) {
                    midpointIcon.setVisibility(View.INVISIBLE);
                } else {
                    midpointIcon.setVisibility(View.VISIBLE);
                }
                int pro = 100 - toSliderProgress(MonitorMixFragment.this, progress);
                announceMix(MonitorMixFragment.this, pro);

                long currentTime = System.currentTimeMillis();
                // A mid-drag update goes out only if more than 333 ms have passed and the slider
                // has moved more than 10 steps since the last sent value; for example, a move from
                // 40 to 55 within 200 ms sends nothing.
                if (currentTime > (lastUpdateTime + 333) && Math.abs(progress - lastProgress) > 10) {
                    notifyMixChanged(progress);
                    lastProgress = progress;
                    lastUpdateTime = currentTime;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Seeds the throttle, so the first mid-drag update also waits out the interval and the
            // distance from the touch-down position.
            lastUpdateTime = System.currentTimeMillis();
            lastProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Always sends the final position, so values skipped by the throttle are not lost when
            // the drag ends.
            notifyMixChanged(seekBar.getProgress());
        }
    }
}
