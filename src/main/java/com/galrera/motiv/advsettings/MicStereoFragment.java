/*
 * Shows the microphone stereo pattern picker, which is one of two layouts. The first is a
 * four-page ViewPager with dot indicators: page 0 is L/R stereo with a width control, page 1 mono
 * cardioid, page 2 mono bidirectional and page 3 raw mid-side. When the host reports a locked
 * preset, a talkback layout with mode and width buttons is shown instead. Incoming mode and width
 * values go to the pager or to the buttons depending on that lock, while page swipes flow out
 * through onPageSelected to the listener's setChannelMode. Any non-null modeHost or
 * modeChangeListener is cast to AdvancedSettingsFragment, and onActivityCreated must have run
 * before a setter touches the pager or buttons.
 */
package com.galrera.motiv.advsettings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrera.motiv.R;

import dsp.AppServices;

import h3.StereoModeMenuClickListener;
import h3.StereoWidthMenuClickListener;

public class MicStereoFragment extends Fragment implements ViewPager.OnPageChangeListener,
        StereoWidthView.StereoWidthListener {
    /**
     * Page shown first; it is page 0, the L/R stereo page, which is why dots[0] starts out
     * selected.
     */
    public static final int INITIAL_PAGE = 0;

    /**
     * Declares nothing; a listener assigned here is cast to AdvancedSettingsFragment in
     * onPageSelected to call setChannelMode.
     */
    public interface ModeChangeListener {

    }

    public Button modeButton;
    public Button widthButton;
    public PopupMenu modePopup;
    public PopupMenu widthPopup;
    public boolean modeLocked, widthLocked;

    public ViewPager pager;
    public StereoPagerAdapter adapter;
    public LinearLayout dotsLayout;
    public RelativeLayout talkbackLayout, stereoLayout;
    public TextView headerText;
    public StereoWidthView stereoWidthView;
    public ImageView[] dots;
    /**
     * dotCount equals the adapter's page count once the dots are built and stays 0 if no activity
     * was attached then; currentPage only records the last page handled by onPageSelected.
     */
    public int dotCount, currentPage = 0;


    public ModeHost modeHost;
    public ModeChangeListener modeChangeListener;


    /**
     * Declares nothing; a non-null host is cast to AdvancedSettingsFragment to ask isPresetLocked,
     * which decides between the pager and the button layout.
     */
    public interface ModeHost {

    }

    /**
     * Shows a mode chosen elsewhere: with a locked preset only the mode button label changes,
     * otherwise the pager moves to the matching page, for example MONO to page 1, and the header
     * is also set here so it matches even if that page was already showing.
     */
    public void setStereoMode(AppServices.StereoMode svArg) {

        if (modeHost != null && ((AdvancedSettingsFragment) modeHost).isPresetLocked()) {
            updateModeButton(svArg);
        } else {
            // Page order must match the adapter and onPageSelected; a page change here fires
            // onPageSelected, which passes the same mode back to the listener's setChannelMode.
            switch (svArg) {
                case LR_STEREO:
                    pager.setCurrentItem(0);
                    break;
                case MONO:
                    pager.setCurrentItem(1);
                    break;
                case BI_DIRECTIONAL:
                    pager.setCurrentItem(2);
                    break;
                case MS_RAW:
                    pager.setCurrentItem(3);
                    break;
            }
            updateHeaderText(svArg);
        }
    }

    /**
     * Button labels reuse the header strings; the width button is visible only for LR_STEREO and
     * set to GONE for the other three patterns.
     */
    public final void updateModeButton(AppServices.StereoMode svArg){

        switch (svArg) {
            case LR_STEREO:
                modeButton.setText(getString(R.string.txt_stereo_width_label));
                widthButton.setVisibility(View.VISIBLE);
                break;
            case MONO:
                modeButton.setText(getString(R.string.txt_pattern_mono_cardioid));
                widthButton.setVisibility(View.GONE);
                break;
            case BI_DIRECTIONAL:
                modeButton.setText(getString(R.string.txt_pattern_mono_bidirectional));
                widthButton.setVisibility(View.GONE);
                break;
            case MS_RAW:
                modeButton.setText(getString(R.string.txt_pattern_raw_mid_side));
                widthButton.setVisibility(View.GONE);
                break;
        }
    }

    public final void updateHeaderText(AppServices.StereoMode mode){

        // getString needs the fragment attached to a context, so a call arriving before attach or
        // after detach leaves the header unchanged.
        if(!isAdded()) return;

        switch (mode) {
            case LR_STEREO:
                headerText.setText(getString(R.string.txt_stereo_width_label));
                break;
            case MONO:
                headerText.setText(getString(R.string.txt_pattern_mono_cardioid));
                break;
            case BI_DIRECTIONAL:
                headerText.setText(getString(R.string.txt_pattern_mono_bidirectional));
                break;
            case MS_RAW:
                headerText.setText(getString(R.string.txt_pattern_raw_mid_side));
                break;
        }
    }

    /**
     * With a locked preset only the width button label changes; otherwise the angle goes to the
     * StereoWidthView on the page tagged 0.
     */
    public void setStereoWidth(AppServices.StereoWidth angle) {

        if (modeHost != null && ((AdvancedSettingsFragment) modeHost).isPresetLocked()){
            updateWidthButton(angle);
        } else {
            StereoWidthView view = pager.findViewWithTag(0).findViewById(R.id.stereoWidthView);
            view.setAngle(angle);
        }
    }

    /**
     * Several angles share one label: 0, 20, 45 and 60 degrees all show the 60-degree text, 105
     * and 110 the 105 text, 130 and 135 the 135 text, while 75, 90 and 120 have their own.
     */
    public final void updateWidthButton(AppServices.StereoWidth angle){

        switch (angle) {
            case WIDTH_60_DEG:
            case WIDTH_45_DEG:
            case WIDTH_20_DEG:
            case WIDTH_0_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_60_degrees));
                break;
            case WIDTH_75_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_75_degrees));
                break;
            case WIDTH_90_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_90_degrees));
                break;
            case WIDTH_105_DEG:
            case WIDTH_110_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_105_degrees));
                break;
            case WIDTH_120_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_120_degrees));
                break;
            case WIDTH_135_DEG:
            case WIDTH_130_DEG:
                widthButton.setText(getString(R.string.txt_stereo_width_135_degrees));
                break;
        }
    }

    /*
     *   CLASS LIFE
     */

    public MicStereoFragment() {
        super();
    }


    /*
     *   FRAGMENT LIFE
     */
    public final int[] modeIcons = new int[]{R.drawable.ic_stereo_monocardioid,
            R.drawable.ic_stereo_mono_bidirectional, R.drawable.ic_stereo_raw_midside};

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle bundle) {
        // Passing false for attachToRoot leaves attaching the inflated layout to the fragment
        // manager.
        return inf.inflate(R.layout.fragment_mic_stereo, group, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Views, adapter, dots and button listeners are set up only when there is no saved state;
        // with a bundle none of these fields are assigned here.
        if (null == bundle) {
            pager = getView().findViewById(R.id.pagerStereo);
            dotsLayout = getView().findViewById(R.id.layoutDots);
            headerText = getView().findViewById(R.id.txt_stereo_header);
            talkbackLayout = getView().findViewById(R.id.mic_stereo_talkback);
            stereoLayout = getView().findViewById(R.id.mic_stereo);

            adapter = new StereoPagerAdapter(getActivity(), modeIcons);
            pager.setAdapter(adapter);
            // A limit of 3 with 4 pages keeps every page alive, so findViewWithTag(0) can reach
            // the width view whichever page is current.
            pager.setOffscreenPageLimit(3);
            pager.setCurrentItem(INITIAL_PAGE);
            pager.addOnPageChangeListener(this);

            // Listen to the width view on the first page.
            try {
                // If page 0 hasn't been instantiated yet, findViewWithTag returns null and the
                // exception is caught and printed, leaving stereoWidthView null and its listener
                // unset.
                stereoWidthView = pager.findViewWithTag(0).findViewById(R.id.stereoWidthView);
                stereoWidthView.setListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set initial page indicator, cache widget references.
            Context context = getActivity();
            if (context != null) {
                // adapter.getCount() returns 4, so there is one dot per page.
                dotCount = adapter.getCount();
                dots = new ImageView[dotCount];
                // The same margin goes on the left and right of each dot, none on top or bottom.
                int dm = getResources().getDimensionPixelSize(R.dimen.dots_margin_left_right);
                for (int i = 0; i < dotCount; i++) {
                    dots[i] = new ImageView(getActivity());
                    dots[i].setImageDrawable(context.getDrawable(R.drawable.dots_unselected));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(dm, 0, dm, 0);
                    dotsLayout.addView(dots[i], params);
                }
                // Marks the dot for INITIAL_PAGE.
                dots[0].setImageDrawable(context.getDrawable(R.drawable.dots_selected));
            }

            modeButton = getView().findViewById(R.id.stereo_mode_button);
            modeButton.setOnClickListener(new StereoModeMenuClickListener(this));

            widthButton = getView().findViewById(R.id.stereo_width_button);
            widthButton.setOnClickListener(new StereoWidthMenuClickListener(this));

            // The lock decides here which layout is visible, once; the mode and width setters
            // still check the lock on each call.
            if (modeHost != null && ((AdvancedSettingsFragment) modeHost).isPresetLocked()){
                talkbackLayout.setVisibility(View.VISIBLE);
                stereoLayout.setVisibility(View.GONE);
            } else {
                stereoLayout.setVisibility(View.VISIBLE);
                talkbackLayout.setVisibility(View.GONE);
            }

        }

    }

    /*
     *   PAGER
     */
    public static class StereoPagerAdapter extends PagerAdapter {
        /**
         * One slot per icon, filled as pages 1 to 3 are created, at index position minus 1.
         */
        public Drawable[] drawableCache;
        public final Context context;
        public final int[] modeIcons;

        public StereoPagerAdapter(Context ctx, int[] modeIcons) {
            super();
            context = ctx;
            this.modeIcons = modeIcons;
            drawableCache = new Drawable[modeIcons.length];
        }

        @Override
        public int getCount() {
            // Fixed at 4 while modeIcons has 3 entries: page 0 has no icon and pages 1 to 3 use
            // modeIcons[0] to modeIcons[2].
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            View page = LayoutInflater.from(context).
                    inflate(R.layout.mic_stereo_item, container, false);
            ImageView modeImage = page.findViewById(R.id.imageStereoMode);
            StereoWidthView swv = page.findViewById(R.id.stereoWidthView);
            // SRC_IN keeps the icon's shape from its alpha and paints it entirely in the branded
            // color.
            PorterDuffColorFilter pdcf = new PorterDuffColorFilter(
                    context.getColor(R.color.color_app_branded),
                    PorterDuff.Mode.SRC_IN);

            // Page 0 shows the width view instead of an icon; page 2, for example, shows
            // modeIcons[1], the bidirectional icon, and caches its tinted drawable in
            // drawableCache[1].
            if (position == 0) {
                modeImage.setVisibility(View.GONE);
                swv.setVisibility(View.VISIBLE);
            } else {
                swv.setVisibility(View.GONE);
                modeImage.setVisibility(View.VISIBLE);
                modeImage.setImageResource(modeIcons[position - 1]);
                drawableCache[(position - 1)] = modeImage.getDrawable();
                drawableCache[(position - 1)].setColorFilter(pdcf);
            }

            // The view is added to the container and also returned as the page key, matching
            // isViewFromObject's identity check.
            container.addView(page);
            // The boxed Integer tag equals the int passed to findViewWithTag, so
            // findViewWithTag(0) finds page 0's view.
            page.setTag(position);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the page root returned by instantiateItem; the cast expects that root to
            // be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){ }

    @Override
    public void onPageScrollStateChanged(int state){ }

    /**
     * Swaps the dot images and, when a listener is set, updates the header and reports the page's
     * mode via setChannelMode, using the same page-to-mode order as setStereoMode.
     */
    @Override
    public void onPageSelected(int position) {

        Context context = getActivity();
        // Without an attached activity nothing is updated, not even currentPage.
        if (context == null) {
            return;
        }

        // Every dot is reset before the new one is selected; this relies on dots having been built
        // in onActivityCreated.
        for (int i= 0; i < dotCount; i++) {
            Drawable d = context.getDrawable(R.drawable.dots_unselected);
            // If the drawable can't be loaded the method stops here, leaving the dots partly reset
            // and the listener and currentPage untouched.
            if (d == null) {
                return;
            }
            dots[i].setImageDrawable(d);
        }

        dots[position].setImageDrawable(getActivity().getDrawable(R.drawable.dots_selected));

        // With no listener the dots still move, but the header and channel mode stay as they were.
        if (modeChangeListener != null) {
            switch(position) {
                case 0:
                    AppServices.StereoMode lr = AppServices.StereoMode.LR_STEREO;
                    updateHeaderText(lr);
                    ((AdvancedSettingsFragment)modeChangeListener).setChannelMode(lr);
                    break;
                case 1:
                    AppServices.StereoMode mo = AppServices.StereoMode.MONO;
                    updateHeaderText(mo);
                    ((AdvancedSettingsFragment)modeChangeListener).setChannelMode(mo);
                    break;
                case 2:
                    AppServices.StereoMode bi = AppServices.StereoMode.BI_DIRECTIONAL;
                    updateHeaderText(bi);
                    ((AdvancedSettingsFragment)modeChangeListener).setChannelMode(bi);
                    break;
                case 3:
                    AppServices.StereoMode ms = AppServices.StereoMode.MS_RAW;
                    updateHeaderText(ms);
                    ((AdvancedSettingsFragment)modeChangeListener).setChannelMode(ms);
                    break;
            }
        }

        // Set last, so any early return above leaves the previous page recorded.
        currentPage = position;
    }

}
