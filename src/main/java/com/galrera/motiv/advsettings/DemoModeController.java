/*
 * Builds and drives a demo screen that lets the user page through a fixed list of microphones, and
 * for the shown mic either open a web page or switch the app into a preview that behaves as if
 * that mic were connected. inflateDemoMode inflates the layout, wires the pager, the page dots and
 * both buttons, and adds the result to the container given to the constructor. refresh removes
 * that view and builds it again. The parallel arrays micNames, micImages, micPreviewImages and
 * micIds are all indexed by the pager's current item, so they must keep the same length and order.
 * onPageSelected keeps the dots and the name and description text in step with the visible page.
 */
package com.galrera.motiv.advsettings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import device.DeviceController;
import engine.Mv51Profile;
import engine.Mv5Profile;
import engine.Mv7Profile;
import engine.Mv88PlusProfile;
import engine.MviProfile;

import analytics.consent.AnalyticsManager;
import analytics.consent.NoOpAnalyticsTracker;

import app.core.DialogFactory;
import app.core.MediaStoreUtils;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.AudioDeviceWrapper;

import app.main.MainTabsFragment;

/**
 * Controller to load and control demo Mode states.
 */

public class DemoModeController implements ViewPager.OnPageChangeListener {

    public TextView titleText;
    public TextView micNameText;
    public TextView micDetailsText;
    public Button learnMoreButton;
    public Button previewButton;
    public MicPagerAdapter adapter;
    public ViewPager pager;
    public ImageView[] dots;
    public LinearLayout dotsContainer;
    public LinearLayout mainLayout;
    public ScrollView scrollView;
    public RelativeLayout demoModeLayout;
    public View rootView;
    public Context context;
    public ViewGroup container;
    public int dotCount;
    public String[] micDescriptions;
    public PreviewListener previewListener;
    /**
     * Display names shown on screen and sent to analytics; index i here must describe the same mic
     * as index i in the image arrays, the id array and the description string array.
     */
    public final String[] micNames = {"Vendor MV5", "Vendor MV51", "Vendor MV88+", "Vendor MVi", "Vendor MV7"};
    public String[] micNameList;
    public final int[] micImages = {R.drawable.preview_mv5, R.drawable.preview_mv51, R.drawable.preview_mv88plus,
            R.drawable.preview_mvi, R.drawable.preview_mv7};
    public final int[] micPreviewImages = {R.drawable.preview_mv5, R.drawable.preview_mv51, R.drawable.preview_mv88plus,
            R.drawable.preview_mvi, R.drawable.preview_mv7};
    // Device ids of the mics, in the same order as micNames
    public final int[] micIds = {4096, 4098, 4113, 4099, 4114};

    /**
     * Only stores its inputs and loads the descriptions; no view exists until inflateDemoMode
     * runs, so every view field stays null until then.
     */
    public DemoModeController(Context context, ViewGroup viewGroup) {
        this.context = context;
        container = viewGroup;
        micNameList = micNames;
        micDescriptions = context.getResources().getStringArray(R.array.ary_mics_description_str);
    }

    /**
     * Uses previewButton, which is only assigned inside inflateDemoMode, so this must not be
     * called before it.
     */
    public void setPreviewEnabled(boolean enabled) {
        previewButton.setEnabled(enabled);
        if (enabled) {
            previewButton.setAlpha(1f);
        } else {
            // A disabled button is dimmed to half opacity so its state can be seen, not only felt
            // through touch handling.
            previewButton.setAlpha(0.5f);
        }
    }

    /**
     * Each call inflates a fresh view tree, replaces every view field and appends the tree to
     * container; a caller that rebuilds must remove the old rootView first, as refresh does.
     */
    public void inflateDemoMode() {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_demo_mode, null);
        final boolean isTablet = MediaStoreUtils.isTablet(context);

        titleText = rootView.findViewById(R.id.txt_title);
        demoModeLayout = rootView.findViewById(R.id.rl_demo_mode);
        scrollView = rootView.findViewById(R.id.demo_mode_scroll_view);
        mainLayout = rootView.findViewById(R.id.demo_mode_main_layout);
        // Either a scroll view or a plain main layout carries the background colour, depending on
        // which one the inflated layout contains.
        if (scrollView != null) {
            scrollView.setBackgroundColor(context.getColor(R.color.color_demo_mode_view_bg));
        } else {
            mainLayout.setBackgroundColor(context.getColor(R.color.color_demo_mode_view_bg));
        }
        pager = rootView.findViewById(R.id.pager_demo_mics);
        dotsContainer = rootView.findViewById(R.id.layoutDots);

        adapter = new MicPagerAdapter
                (context, isTablet ? micImages : micPreviewImages, micNameList, micDescriptions);
        pager.setAdapter(adapter);
        pager.setPageMargin(context.getResources()
                .getDimensionPixelSize(R.dimen.demo_mode_view_pager_page_margin));
        // With five mics the limit is four, so every page stays instantiated while the user
        // swipes.
        pager.setOffscreenPageLimit(micNameList.length - 1);
        pager.addOnPageChangeListener(this);

        if (context != null) {
            // One dot per adapter page; onPageSelected loops over dotCount, so the dots and the
            // pages stay the same in number.
            dotCount = adapter.names.length;
            dots = new ImageView[dotCount];
            int dotSpace =
                context.getResources().getDimensionPixelSize(R.dimen.dots_margin_left_right);
            for (int dotNum = 0; dotNum < dotCount; dotNum++) {
                dots[dotNum] = new ImageView(context);

                dots[dotNum].setImageDrawable(context.getDrawable(R.drawable.dots_unselected));
                LinearLayout.LayoutParams params
                    = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(dotSpace, 0, dotSpace, 0);
                dotsContainer.addView(dots[dotNum], params);
            }
            // The pager starts at page 0, so the first dot is marked selected up front.
            dots[0].setImageDrawable(context.getDrawable(R.drawable.dots_selected));
        }
        micNameText = rootView.findViewById(R.id.mic_name_txt);
        micDetailsText = rootView.findViewById(R.id.mic_details_txt);
        learnMoreButton = rootView.findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current page index selects the mic in all the parallel arrays.
                int micIndex = pager.getCurrentItem();
                AnalyticsManager.tracker.trackRegistration(micNames[micIndex]);

                final String webLink;
                // Each known id maps to its own link resource; any other id falls back to the
                // fixed overview address.
                switch (micIds[micIndex]) {
                    case 4096:
                        webLink = context
                            .getString(R.string.txt_welcome_card_learn_more_mv5_web_link);
                        break;
                    case 4098:
                        webLink = context
                            .getString(R.string.txt_welcome_card_learn_more_mv51_web_link);
                        break;
                    case 4099:
                        webLink = context
                            .getString(R.string.txt_welcome_card_learn_more_mvi_web_link);
                        break;
                    case 4114:
                        webLink = context
                            .getString(R.string.txt_welcome_card_learn_more_mv7_web_link);
                        break;
                    case 4113:
                        webLink = context
                            .getString(R.string.txt_welcome_card_learn_more_mv88plus_web_link);
                        break;
                    default:
                        webLink = "https://www.vendor.example/americas/motiv/overview";
                }

                Intent microsite = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                // If no installed app can handle the view intent, the exception is only logged and
                // the tap has no visible effect.
                try {
                    context.startActivity(microsite);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        previewButton = rootView.findViewById(R.id.button_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                demoModeLayout.setVisibility(View.GONE);
                int micIndex = pager.getCurrentItem();
                // The search event goes through the current tracker before that tracker is
                // replaced below, so this one event is still recorded.
                AnalyticsManager.tracker.trackSearch(micNames[micIndex]);
                int micId = micIds[micIndex];
                String title = micNames[micIndex];
                // The preview flow reads many fields of the fragment, so previewListener must hold
                // an AdvancedSettingsFragment set before the tap, or this cast or the field reads
                // that follow fail.
                AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) previewListener;
                // Nothing is tracked while previewing a mic
                AnalyticsManager.tracker = new NoOpAnalyticsTracker();
                // Id 4113 is the only id given two channels; every other preview mic reports one
                // channel.
                int channelCount = micId == 4113 ? 2 : 1;
                AudioDeviceManager deviceManager = AudioDeviceManager.INSTANCE;
                // Only when the device manager is set up does it get a wrapper around its active
                // device, carrying the chosen name, channel count and id; the USB device is
                // cleared and listeners are told, so they see the preview mic.
                if (deviceManager.initialized) {
                    deviceManager.usbDevice = null;
                    AudioDevice audioDevice = deviceManager.activeDevice;
                    deviceManager.device =
                        new AudioDeviceWrapper(audioDevice, title, channelCount, 5357, micId);
                    audioDevice.setGainListener(deviceManager.gainListener);
                    deviceManager.notifyDeviceListeners();
                }
                LinearLayout previewContainer = fragment.previewModeContainer;
                if (previewContainer != null) {
                    previewContainer.setVisibility(View.VISIBLE);
                }
                DeviceController audioEngine = fragment.deviceController;
                // Installs the DSP profile that matches the id, sharing the engine's dspListener;
                // an unknown id keeps the previous profile, and notifyProfileChanged fires either
                // way.
                switch (micId) {
                    case 4096:
                        audioEngine.micProfile = new Mv5Profile(audioEngine.dspListener);
                        break;
                    case 4098:
                        audioEngine.micProfile = new Mv51Profile(audioEngine.dspListener);
                        break;
                    case 4099:
                        audioEngine.micProfile = new MviProfile(audioEngine.dspListener);
                        break;
                    case 4113:
                        audioEngine.micProfile = new Mv88PlusProfile(audioEngine.dspListener);
                        break;
                    case 4114:
                        audioEngine.micProfile = new Mv7Profile(audioEngine.dspListener);
                        break;
                    default:
                        break;
                }
                audioEngine.notifyProfileChanged();
                // The flag is set before refreshDevice so that the refresh already sees preview
                // mode.
                fragment.deviceHeaderFragment.hidden = true;
                // After this refresh the tabs are disabled for the preview; fragment.host must be
                // a MainTabsFragment for that cast.
                fragment.refreshDevice();
                ((MainTabsFragment) fragment.host).setTabsDisabled(true);
                String[] dialogText = {fragment.context.getString(R.string.txt_preview_mode_label),
                        fragment.context.getString(R.string.txt_preview_mode_dialog_msg),
                        fragment.context.getString(R.string.txt_ok_button)};
                // The dialog is kept on the fragment so it can be reached later, and its buttons
                // report to itemDialogListener.
                fragment.previewModeDialog = DialogFactory.showTwoButtonDialog(fragment.getActivity(), dialogText,
                        fragment.itemDialogListener, DialogFactory.FileAction.NO_OP);
                RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) fragment.monitorMixFrame.getLayoutParams();
                float topMargin = layoutParams.topMargin;
                // Pushes the monitor mix frame down by the preview container height on top of its
                // current margin; for example, a 16 px margin with a 48 px container becomes 64
                // px.
                layoutParams.topMargin = (int) (fragment.getResources()
                    .getDimension(R.dimen.demo_mode_preview_container_height) + topMargin);
                fragment.monitorMixFrame.setLayoutParams(layoutParams);
            }
        });
        // The view is attached only after all of its listeners are wired.
        container.addView(rootView);
    }

    public void refresh() {
        // Rebuilds the whole view from scratch. In multi-window mode the rebuild runs
        // 75 ms later on the calling thread's looper, so this must be called from a looper thread.
        if (MediaStoreUtils.isMultiWindow(context)) {
            new Handler(Looper.myLooper()).postDelayed
            (new Runnable() {
                @Override
                public void run() {
                    container.removeView(rootView);
                    inflateDemoMode();
                    // After the rebuild the pager jumps to index 2, the third mic in the arrays.
                    pager.setCurrentItem(2);
                }
            }, 75);
        } else {
            container.removeView(rootView);
            inflateDemoMode();
            pager.setCurrentItem(2);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Without a context no drawables can be loaded, so the views are left untouched.
        if (context == null) {
            return;
        }
        for (int i = 0; i < dotCount; i++) {
            Drawable unselectedDotDrawable = context.getDrawable(R.drawable.dots_unselected);
            // If the unselected drawable cannot be loaded, the method stops early and leaves the
            // text and the remaining dots as they were.
            if (unselectedDotDrawable !=  null) {
                dots[i].setImageDrawable(unselectedDotDrawable);
            } else {
                return;
            }
        }
        // position comes from the pager and indexes the dots, the names and the descriptions, each
        // of which has one entry per page.
        dots[position].setImageDrawable(context.getDrawable(R.drawable.dots_selected));
        micNameText.setText(micNameList[position]);
        micDetailsText.setText(micDescriptions[position]);
    }

    /**
     * Supplies one page per name, and each page shows only the mic image at its position; the
     * names decide how many pages there are.
     */
    public static class MicPagerAdapter extends PagerAdapter {
        public final Context context;
        public int[] imageIds;
        public String[] names;

        public MicPagerAdapter(Context context, int[] imageIds, String[] names, String[] micDescriptions) {
            this.context = context;
            this.imageIds = imageIds;
            this.names = names;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(context)
                .inflate(R.layout.demo_mode_mic_item, container, false);
            ((ImageView) itemView.findViewById(R.id.imageview_mic)).setImageResource(imageIds[position]);
            // The page view is added to the container here and returned as the page's key object,
            // which is why isViewFromObject compares by identity.
            container.addView(itemView);
            itemView.setTag(position);
            return itemView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
    }

    /**
     * Declares no methods; the preview button casts the object held in previewListener to the
     * fragment type it needs.
     */
    public interface PreviewListener {
    }
}
