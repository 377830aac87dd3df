/*
 * Runs the app's main four-page screen, where a TabLayout and a ViewPager stay in step and each
 * page is a child fragment built in onCreateView: device settings, the record screen, the
 * recordings list and app settings. onTabUnselected stops the meters, frame callbacks and players
 * of the tab being left, and onTabSelected prepares the tab being entered and reports its screen
 * to analytics. The same fragment is the host for its children through several callback
 * interfaces, so they share state that lives here: selectMode, allMarked, recordingStopped and the
 * options menu. stopAndSavePlayback and discardRecording end a recording session by reading the
 * recorder, sending analytics, closing the recorder and then either offering a save dialog or
 * loading the pending file. resetTabs rebuilds the tabs with suppressTabSelect set, so the
 * selection it causes only re-syncs the pager. The shown page is saved to SharedPreferences in
 * onDestroy and selected again after the next layout.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.tabs.TabLayout;
import com.galrera.motiv.DeviceFragment;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.navigation.CustomViewPager;
import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioRecorder;

import app.audio2.ConversionFailedLayoutListener;
import app.audio2.FileListAdapter;
import app.audio2.SortOptionAdapter;
import app.audio2.RecordingItem;
import androidx.appcompat.app.ActionBar;
import base.HostActivity;
import app.core.MediaStoreUtils;
import app.core.TrackComparators;
import checks.CollectionChecks;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.MediaPlaybackBase;
import app.motiv.callbacks.ToggleClickListener;
import app.recording.LabelUpdater;
import app.recording.MicGainFragment;
import app.recording.RecordingFragment;
import app.recording.RecordingSessionFragment;

import analytics.consent.AnalyticsConsentSheet;
import analytics.consent.AnalyticsManager;

import dsp.AppServices;

import meter.MeterPoller;

import ui.settings.SettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as host for the device-settings page, the record page, the headless
 * RecordingSessionFragment and the recordings list, so each child calls back into this instance.
 * It also handles clicks on the mark-all button and the file options button.
 */
public class MainTabsFragment extends Fragment implements AdvancedSettingsFragment.Host,
        RecordingFragment.RecordingControl, RecordingSessionFragment.SessionHost,
        app.audio2.RecordingFragment.RecordingHost, View.OnClickListener {

    public static final int DEFAULT_TAB = 0;

    /**
     * Tab positions. They match the order of tabIcons, of the title array used by buildTabTitles
     * and of TabPagerAdapter.getItem, so page i and tab i always show the same fragment.
     */
    private static final int TAB_DEVICE = 0;
    private static final int TAB_RECORD = 1;
    private static final int TAB_MY_RECORDINGS = 2;
    private static final int TAB_APP_SETTINGS = 3;

    /**
     * Icon of tab i. The array length sets both the number of tabs built in onCreateView and
     * resetTabs and the pager's page count. buildTabTitles places each icon as the top compound
     * drawable, which is why the code tints drawables[1].
     */
    public final int[] tabIcons = {
            R.drawable.icon_device,
            R.drawable.icon_record,
            R.drawable.icon_library,
            R.drawable.icon_settings
    };

    /**
     * Read only after a cast to MotivActivity. Most readers skip their work when it is null.
     */
    public ActivityCallback activityCallback;

    /**
     * Set in onCreateView to the activity, or to the application context when the fragment is not
     * yet attached.
     */
    public Context context;
    public Resources resources;
    public SharedPreferences preferences;

    public View dividerLine;
    public TabLayout tabLayout;
    public CustomViewPager viewPager;

    /**
     * Overlays on the record, recordings and app-settings tabs. setTabsDisabled shows them and
     * their empty click listeners swallow taps.
     */
    public FrameLayout recordCover,
            myRecordingsCover,
            appSettingsCover;

    /**
     * tabBarVisible holds the tab bar state asked for through setTabBarVisible and is applied
     * whenever the recordings tab is shown. hasVisitedTab is shared by all tabs, so only the very
     * first selection after creation goes without a screen analytics event.
     */
    public boolean tabBarVisible = true,
            hasVisitedTab = false;

    public RelativeLayout rootLayout, myRecOptionsLayout;
    public Button markAllButton;
    public ImageView optionsButton;

    public AdvancedSettingsFragment advSettingsFragment;
    public app.audio2.RecordingFragment myRecordingsFragment;
    public RecordingFragment playbackFragment;
    public RecordingSessionFragment recordFragment;
    public SettingsFragment libraryFragment;
    /**
     * suppressTabSelect is set by resetTabs, and the next onTabSelected then syncs the pager,
     * handles pendingReselect and clears the flag, skipping all per-tab setup. tabsDisabled picks
     * the disabled colour in setTabsDisabled.
     */
    public boolean suppressTabSelect, tabsDisabled;
    public String selectedTitle;

    /**
     * selectedRecording and pendingReselect carry the session's current recording from resetTabs
     * to the next suppressed selection, which adds it to the recordings list. allMarked is flipped
     * only by updateMarkAllText.
     */
    public RecordingItem selectedRecording;
    public boolean pendingReselect, recordingStopped, allMarked, inRecordingMode = false;
    public boolean selectMode;
    public Menu optionsMenu;

    /**
     * fileOptionsMenu is rebuilt on each tap of the options button. fileMenuShowing gates
     * dismissFileOptions.
     */
    public PopupMenu fileOptionsMenu, tempFileOptionsMenu;
    public boolean fileMenuShowing;
    public boolean pendingInit = false;

    /**
     * Registered in onCreateView and again in resetTabs after the tabs are rebuilt.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        // Tears down the tab being left. The app-settings tab needs no teardown.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            switch (position) {
                case TAB_DEVICE:
                    if (advSettingsFragment != null) {
                        // Removing the Choreographer callback ends the per-frame meter loop.
                        // Nulling frameLoop records that no loop is posted, and stopAllPlayback
                        // checks the same field.
                        MeterPoller poller = advSettingsFragment.meterCallback;
                        if (poller.frameLoop != null) {
                            Choreographer.getInstance().removeFrameCallback(poller.frameLoop);
                            poller.frameLoop = null;
                        }
                        // updateRecordingState(false) here pairs with updateRecordingState(true)
                        // when the device tab is selected.
                        advSettingsFragment.releaseDeviceState();
                        advSettingsFragment.updateRecordingState(false);
                    }
                    break;
                case TAB_RECORD:
                    if (playbackFragment != null) {
                        playbackFragment.stopFrameCallbacks();
                    }
                    // Takes down the snackbar from showDoNotDisturbSnackbar, which is only built
                    // while a mic is connected.
                    if (getActivity() != null && CollectionChecks.isMicConnected()) {
                        ((MotivActivity) getActivity()).dismissSnackbar();
                    }
                    break;
                case TAB_MY_RECORDINGS:
                    // Leaving the recordings list clears the activity flag through
                    // setRecordingMode(true) and releases the list's player.
                    setRecordingMode(true);
                    if (myRecordingsFragment != null) {
                        myRecordingsFragment.releasePlayer(false, true);
                    }
                    break;
            }
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab != null) {
                int position = tab.getPosition();
                // Moving the pager fires its onPageSelected, which selects this tab again.
                // Selecting the tab that is already selected lands in the empty onTabReselected,
                // so the two listeners don't loop.
                viewPager.setCurrentItem(position);
                notifyActivityTab(position);

                // Path for the selection that resetTabs triggers. When an active recording was
                // stopped there, it is added to the list, and playback is stopped only when the
                // recordings tab is shown and nothing records.
                if (suppressTabSelect) {
                    if (pendingReselect) {
                        myRecordingsFragment.addRecording(selectedRecording, false);
                        pendingReselect = false;

                        if (isMyRecordingsTab() && !isRecordingActive()) {
                            stopAllPlayback();
                        }
                    }
                    suppressTabSelect = false;
                } else {
                    switch (position) {
                        case TAB_DEVICE:
                            // setRecordingMode(true) also writes false into the activity's
                            // touchExplorationEnabled through setActivityFlag.
                            setRecordingMode(true);
                            // The mic settings panel is shown only while a mic is connected.
                            // Otherwise the device controls are hidden.
                            if (CollectionChecks.isMicConnected()) {
                                advSettingsFragment.showMicSettingsPanel();
                            } else {
                                advSettingsFragment.hideDeviceControls();
                            }
                            if (playbackFragment != null && !isRecordingActive()) {
                                playbackFragment.initRecordingUi();
                            }
                            advSettingsFragment.onPrepareOptionsMenu(optionsMenu);
                            AdvancedSettingsFragment settings = advSettingsFragment;
                            // The meter starts only when AudioDeviceManager holds a device.
                            // onTabUnselected stops it again.
                            if (AudioDeviceManager.INSTANCE.device != null) {
                                settings.meterCallback.start();
                            }
                            settings.updateEqualizerSummary();
                            // The stereo, HPF and monitor-mix controls each follow whether the
                            // device controller reports that feature. For example, a device
                            // without STEREO_MODE hides both the stereo frame and its settings
                            // container.
                            if (settings.deviceController.hasFeature(AppServices.Feature.STEREO_MODE)) {
                                settings.stereoFrame.setVisibility(View.VISIBLE);
                            } else {
                                settings.stereoFrame.setVisibility(View.GONE);
                                settings.stereoSettingsContainer.setVisibility(View.GONE);
                            }
                            if (settings.deviceController.hasFeature(AppServices.Feature.HPF)) {
                                settings.hpfContainer.setVisibility(View.VISIBLE);
                            } else {
                                settings.hpfContainer.setVisibility(View.GONE);
                            }
                            if (settings.deviceController.hasFeature(AppServices.Feature.MONITOR_MIX)) {
                                settings.showMonitorIndicator();
                            } else {
                                settings.hideMonitorIndicator();
                            }
                            advSettingsFragment.updateRecordingState(true);
                            // The first selected tab after creation only sets hasVisitedTab. For
                            // example, when the app opens on Record there is no event, and a later
                            // switch to Device sends trackDeviceScreen.
                            if (hasVisitedTab) {
                                AnalyticsManager.tracker.trackDeviceScreen();
                            } else {
                                hasVisitedTab = true;
                            }
                            break;
                        case TAB_RECORD:
                            setRecordingMode(true);
                            if (playbackFragment != null) {
                                // The record page's device view switches between its external-mic
                                // and built-in-mic states, based on MediaStoreUtils. This is
                                // skipped when either fragment or its context is missing.
                                DeviceFragment deviceFragment = playbackFragment.deviceFragment;
                                if (deviceFragment != null) {
                                    Context context = deviceFragment.getContext();
                                    if (context != null) {
                                        if (MediaStoreUtils.isExternalMicConnected(context)) {
                                            deviceFragment.onExternalMic();
                                        } else {
                                            deviceFragment.onBuiltInMic();
                                        }
                                    }
                                }
                                playbackFragment.onPrepareOptionsMenu(optionsMenu);
                            }
                            // Selection is already Record here, so updateTabContent runs
                            // setupWhenReady and then showDoNotDisturbSnackbar.
                            updateTabContent();
                            if (hasVisitedTab) {
                                AnalyticsManager.tracker.trackRecordScreen();
                            } else {
                                hasVisitedTab = true;
                            }
                            // Gives the tab bar its full height again, since the recordings tab
                            // may have collapsed it through setTabBarVisible.
                            setTabBarHeight(true, true);
                            if (getActivity() != null) {
                                // Invalidating the host action bar's menu makes
                                // onPrepareOptionsMenu run again for the Record page.
                                ActionBar hostAction = ((HostActivity) getActivity()).getHostActionBar();
                                if (hostAction != null) {
                                    hostAction.invalidateOptionsMenu();
                                }
                            }
                            // The second snackbar call does nothing while the one from
                            // updateTabContent is shown or queued.
                            showDoNotDisturbSnackbar();
                            break;
                        case TAB_MY_RECORDINGS:
                            if (myRecordingsFragment != null) {
                                if (!isRecordingActive()) {
                                    // collapse player at start
                                    stopAllPlayback();
                                }
                                // On this tab the bar height follows the stored tabBarVisible flag
                                // rather than always expanding.
                                setTabBarHeight(tabBarVisible, true);
                                // playerReady mirrors whether a recording is active. While
                                // recording, the list's panel is hidden, and the landscape player
                                // shows only in landscape details layout.
                                myRecordingsFragment.playerReady = isRecordingActive();

                                if (myRecordingsFragment.playerReady) {
                                    myRecordingsFragment.setPanelVisible(false);
                                    myRecordingsFragment.setPlayerDisabled(false);

                                    if (myRecordingsFragment.isLandscapeDetails && !myRecordingsFragment.isPortrait()) {
                                        myRecordingsFragment.landscapePlayer.setVisibility(View.VISIBLE);
                                    } else {
                                        myRecordingsFragment.landscapePlayer.setVisibility(View.GONE);
                                    }
                                } else {
                                    // With no recording active, the player is reset and set up
                                    // again. It plays the current item only when the list holds
                                    // recordings, whether or not the panel is hidden.
                                    myRecordingsFragment.resetProgress();
                                    myRecordingsFragment.initPlayer();
                                    if (!myRecordingsFragment.panelHidden) {
                                        if (myRecordingsFragment.recordings != null && myRecordingsFragment.recordings.size() > 0) {

                                            myRecordingsFragment.updateViewForCount(myRecordingsFragment.getRecordingCount());
                                            myRecordingsFragment.startPlayingCurrent();
                                            FileListAdapter l = myRecordingsFragment.listAdapter;
                                            // When the list shows deleted items after a move, the
                                            // selection goes back to position 0 and the items are
                                            // sorted by deletion time. This happens once, because
                                            // openedFromMove is then cleared.
                                            if (l.showingDeleted) {
                                                if (myRecordingsFragment.openedFromMove) {
                                                    myRecordingsFragment.currentIndex = 0;
                                                    l.setSelectedPosition(0);

                                                    Collections.sort(myRecordingsFragment.recordings, TrackComparators.byDeletionTime);
                                                    myRecordingsFragment.openedFromMove = false;
                                                }
                                            }
                                            int current = myRecordingsFragment.currentIndex;
                                            // Bounds check on the selection. For example, with 3
                                            // recordings, currentIndex values of -1 or 3 skip
                                            // setSelectedKey, while 2 selects the third item's id.
                                            if (current >= 0 && current < myRecordingsFragment.recordings.size()) {
                                                myRecordingsFragment.actionMode.setSelectedKey(myRecordingsFragment.recordings.get(myRecordingsFragment.currentIndex).id);
                                            }
                                        } else {
                                            myRecordingsFragment.setPlayerDisabled(false);
                                        }
                                    } else {
                                        if (myRecordingsFragment.recordings != null && myRecordingsFragment.recordings.size() > 0) {
                                            myRecordingsFragment.startPlayingCurrent();
                                        }
                                    }
                                    // Leaves the player in its default state after any of the
                                    // branches above.
                                    myRecordingsFragment.playState = app.audio2.RecordingFragment.PlayState.DEFAULT;
                                }
                                myRecordingsFragment.layoutManager.scrollToPositionWithOffset(0, 0);
                                updateSelectMenuTitle();
                                myRecordingsFragment.onPrepareOptionsMenu(optionsMenu);
                                // Each selection of this tab adds a new
                                // ConversionFailedLayoutListener to the sliding layout's tree
                                // observer.
                                ViewTreeObserver observer = myRecordingsFragment.slidingLayout.getViewTreeObserver();

                                observer.addOnGlobalLayoutListener(new ConversionFailedLayoutListener(
                                        myRecordingsFragment));
                            }
                            if (hasVisitedTab) {
                                AnalyticsManager.tracker.trackMyRecordingsScreen();
                            } else {
                                hasVisitedTab = true;
                            }
                            break;
                        case TAB_APP_SETTINGS:
                            setRecordingMode(true);
                            if (libraryFragment != null) {
                                // The firmware status text is refreshed only when the device is
                                // ready and the package version is non-empty.
                                boolean ready = libraryFragment.isDeviceReady();
                                libraryFragment.deviceConnected = ready;
                                if (ready) {
                                    String version = libraryFragment.packageVersion;
                                    if (version != null && !version.isEmpty()) {
                                        String old = libraryFragment.fwStatusText;
                                        libraryFragment.updateFwStatus(libraryFragment.packageVersion);
                                        // When the status text changed, only the first settings
                                        // item titled with the old text is renamed. For example,
                                        // if old text A becomes B, the first item titled A becomes
                                        // B and the list is notified. A null old text changes
                                        // nothing.
                                        if (old != null && !old.equals(libraryFragment.fwStatusText)) {
                                            for (int i = 0; i < libraryFragment.items.size(); i++) {
                                                if (libraryFragment.items.get(i).title.equals(old)) {
                                                    libraryFragment.items.get(i).title = libraryFragment.fwStatusText;
                                                    break;
                                                }
                                            }
                                            libraryFragment.notifyAboutChanged();
                                        }
                                    }
                                }
                                libraryFragment.onPrepareOptionsMenu(optionsMenu);
                            }
                            if (hasVisitedTab) {
                                AnalyticsManager.tracker.trackSettingsScreen();
                            } else {
                                hasVisitedTab = true;
                            }
                            break;
                    }
                    // Only the normal path recolours the tabs. The suppressed path relies on
                    // buildTabTitles, which resetTabs calls after selecting.
                    updateTabIconColors();
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    public MainTabsFragment() {
        new Handler(Looper.myLooper());
    }

    /**
     * discardRecording passes the elapsed time here. Nothing is stored while recordFragment is
     * null.
     */
    public void setSeekPosition(long msOffset) {
        if (recordFragment != null) {
            recordFragment.recordStartTime = msOffset;
        }
    }

    /**
     * Lets the fragment of the current page prepare the shared options menu. All four page
     * fragments must exist, as onCreateView makes them.
     */
    public final void updateMenuForTab() {
        switch (viewPager.getCurrentItem()) {
            case TAB_DEVICE:
                advSettingsFragment.onPrepareOptionsMenu(optionsMenu);
                break;
            case TAB_RECORD:
                playbackFragment.onPrepareOptionsMenu(optionsMenu);
                break;
            case TAB_MY_RECORDINGS:
                myRecordingsFragment.onPrepareOptionsMenu(optionsMenu);
                break;
            case TAB_APP_SETTINGS:
                libraryFragment.onPrepareOptionsMenu(optionsMenu);
                break;
        }
    }

    /**
     * Shows Done while in select mode and Select otherwise. It does nothing until
     * onPrepareOptionsMenu has stored the menu, and it expects menu_main to contain action_select.
     */
    public final void updateSelectMenuTitle() {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_select);
            if (!selectMode) {
                item.setTitle(getResources().getString(R.string.txt_select_button));
            } else {
                item.setTitle(getResources().getString(R.string.txt_done_button));
            }
        }
    }

    /**
     * Colours each tab that has a custom view: branded for the selected tab, non-selected for the
     * rest. SRC_IN tints the top icon and the text alike. Unlike setTabsDisabled, it never uses
     * the disabled colour.
     */
    public final void updateTabIconColors() {
        if (tabLayout != null) {
            for (int i = TAB_DEVICE; i <= TAB_APP_SETTINGS; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                TextView tabView = null;
                if (tab != null) {
                    tabView = (TextView) tab.getCustomView();
                }
                if (tabView != null) {
                    int colorId = R.color.color_app_non_selected;
                    if (context != null) {
                        if (i == tabLayout.getSelectedTabPosition()) {
                            colorId = R.color.color_app_branded;
                        }
                        Drawable[] drawables = tabView.getCompoundDrawables();
                        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(context.getColor(colorId), PorterDuff.Mode.SRC_IN);
                        tabView.setTextColor(context.getColor(colorId));
                        drawables[1].setColorFilter(colorFilter);
                    }
                }
            }
        }
    }

    /**
     * Disabled shows at half alpha and ignores clicks. Enabled restores full alpha.
     */
    public final void setOptionsButtonDisabled(boolean disable) {
        if (disable) {
            optionsButton.setAlpha(0.5f);
            optionsButton.setEnabled(false);
        } else {
            optionsButton.setAlpha(1.0f);
            optionsButton.setEnabled(true);
        }
    }

    /**
     * Dismisses at most one popup, preferring fileOptionsMenu. The temporary menu is dismissed
     * only when fileOptionsMenu is null. fileMenuShowing itself is not cleared here.
     */
    public final void dismissFileOptions() {
        if (fileMenuShowing) {
            if (fileOptionsMenu != null) {
                fileOptionsMenu.dismiss();
            } else if (tempFileOptionsMenu != null) {
                tempFileOptionsMenu.dismiss();
            }
        }
    }

    /**
     * selectMode is cleared before the title update so the menu reads Select. The tabs come back,
     * and the options button is disabled because no rows stay marked.
     */
    public void exitSelectMode() {
        selectMode = false;
        updateSelectMenuTitle();
        updateMenuForTab();
        setTabsVisible(true);

        setOptionsButtonDisabled(true);
    }

    @Override
    public AppServices getAudioEngine() {
        // Null while getActivity() is null; tryStartRecording checks for that.
        if (getActivity() != null) {
            // The engine is the deviceBridge held by the MotivApplication instance.
            return ((MotivApplication) getActivity().getApplication()).deviceBridge;
        } else {
            return null;
        }
    }

    @Override
    public boolean isActivityFlagSet() {
        // Reads the flag that setActivityFlag writes and setRecordingMode(true) clears. When it is
        // true, stopAndSavePlayback uses the TalkBack save dialog.
        return ((MotivActivity) activityCallback).touchExplorationEnabled;
    }

    @Override
    public int getSelectedTabPosition() {
        return tabLayout.getSelectedTabPosition();
    }

    @Override
    public void setAppBarHidden(boolean hidden) {
        if (activityCallback != null) {
            MotivActivity activity = (MotivActivity) activityCallback;
            AppBarLayout appBar = (AppBarLayout) (activity.findViewById(R.id.appbarlayout));
            if (activity.toolbar != null) {
                if (hidden) {
                    appBar.setExpanded(false, true);
                    appBar.setVisibility(View.GONE);
                } else {
                    appBar.setExpanded(true, true);
                    appBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean isSelectionMode() {
        // Reports whether the list adapter currently shows deleted recordings.
        return myRecordingsFragment.listAdapter.showingDeleted;
    }

    @Override
    public boolean isMyRecordingsTab() {
        return (getSelectedTabPosition() == TAB_MY_RECORDINGS);
    }

    @Override
    public boolean isRecordTab() {
        return (getSelectedTabPosition() == TAB_RECORD);
    }

    @Override
    public boolean isMonitoring() {
        boolean result = false;

        if (recordFragment != null) {
            AudioRecorder recorder = recordFragment.recorder;

            if (recorder != null) {
                result = recorder.getState() == AudioRecorder.State.MONITORING;
            }
        }
        return result;
    }

    @Override
    public boolean isRecordingActive() {
        boolean result = false;

        if (playbackFragment != null) {
            result = playbackFragment.isActive();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to every child fragment, whatever the request code.
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void resetAfterRecording() {
        if (selectMode) {
            exitSelectMode();
            setRecordingStopped(true);
        }
        setTabsVisible(true);
        selectTab(TAB_RECORD);
    }

    /**
     * Ends the current recording session. It moves off the recordings tab, pauses the recorder,
     * reads its position, sends the stop and mic-settings analytics, closes the recorder and
     * updates keep-screen-on, then offers a save dialog or just loads the pending recording.
     */
    public void stopAndSavePlayback(boolean saveRecording) {
        switchToRecordTabIfNeeded();
        RecordingSessionFragment session = recordFragment;
        session.attached = true;
        // pause recorder
        session.recorder.pause();
        // record data
        int recordPosition = session.recorder.position();
        // sessionHost was set to this fragment in onCreateView, so bridge is getAudioEngine() and
        // can be null when detached.
        AppServices bridge = ((MainTabsFragment) session.sessionHost).getAudioEngine();
        long recordTime = session.recorder.position() / 1000L;
        // UPDATE ANALYTICS
        AudioDeviceManager audioDeviceManager = AudioDeviceManager.INSTANCE;
        AudioDevice device = audioDeviceManager.device;
        String deviceName;
        int encoding;
        int sampleRate;
        float deviceGain;
        // With a device, its product name, gain, encoding and sample rate are reported, and
        // "Built-in" is renamed "External Mic" when MediaStoreUtils detects an external mic.
        // Without a device, the name is null and the numbers are 0, so the format reads "0/0".
        if (device != null) {
            deviceName = device.getProductName();
            if (deviceName.equals("Built-in") && MediaStoreUtils.isExternalMicConnected(session.appContext)) {
                deviceName = "External Mic";
            }
            deviceGain = audioDeviceManager.device.getGain();
            encoding = device.getInputEncoding();
            sampleRate = device.getSampleRate();
        } else {
            deviceName = null;
            deviceGain = 0;
            sampleRate = 0;
            encoding = 0;
        }

        String micCap;
        String micVersion;
        // micCap and micVersion are "NA" unless a mic is connected. micCap is also "NA" when there
        // is no bridge.
        if (CollectionChecks.isMicConnected()) {
            micCap = bridge != null ? bridge.getInputName(bridge.getMode()) : "NA";
            micVersion = session.getDeviceVersionLabel();
        } else {
            micCap = "NA";
            micVersion = "NA";
        }
        // Encoding, a slash, then sample rate: encoding 2 at 48000 gives "2/48000".
        String format = String.valueOf(encoding) + '/' + String.valueOf(sampleRate);
        AnalyticsManager.tracker.trackRecordingStopped(deviceName, deviceGain, false, recordTime, format, micCap, session.savedMode, micVersion);
        // Mic DSP settings are reported only for a mic with DSP and a live bridge.
        if (CollectionChecks.hasMicDsp() && bridge != null) {
            int mode = bridge.getMode();
            int gainType = bridge.getMonitorMix();

            String sensitivity;
            String tone;
            String distance;
            String equalizer;
            String hpf;
            String limiter;

            // Mode 1 is reported as Manual. The equalizer and compressor enum ordinals index the
            // name tables, and UNKNOWN gives "N/A". hpf is "On" exactly when getLimiter() returns
            // ON.
            if (mode == 1) {
                AppServices.EqMode eq = bridge.getSm7Eq();
                if (eq != AppServices.EqMode.UNKNOWN) {
                    equalizer = RecordingSessionFragment.FILTER_OPTIONS[eq.ordinal()];
                } else {
                    equalizer = "N/A";
                }

                hpf = bridge.getLimiter() == AppServices.Switch2.ON ? "On" : "Off";

                AppServices.CompressorMode compressor = bridge.getCompressor();
                if (compressor != AppServices.CompressorMode.UNKNOWN) {
                    limiter = RecordingSessionFragment.SUPPRESSION_LEVELS[compressor.ordinal()];
                } else {
                    limiter = "N/A";
                }
                tone = "N/A";
                distance = "N/A";
                sensitivity = "Manual";
            } else {
                // Modes 2 to 7 are reported as Auto Level, with tone and distance read through the
                // per-mode tables at index mode - 1. For example, mode 3 reads index 2 of both
                // tables. Any other mode reports "N/A" for both.
                if (mode > 1 && mode <= 7) {
                    tone = RecordingSessionFragment.TONE_OPTIONS[AdvancedSettingsFragment.TONE_BY_MODE[mode - 1]];
                    distance = RecordingSessionFragment.DISTANCE_OPTIONS[AdvancedSettingsFragment.MIC_POSITION_BY_MODE[mode - 1]];
                } else {
                    tone = "N/A";
                    distance = "N/A";
                }
                equalizer = "N/A";
                hpf = "N/A";
                limiter = "N/A";
                sensitivity = "Auto Level";
            }
            AnalyticsManager.tracker.trackMicSettings(deviceName, sensitivity, tone, distance, equalizer, hpf, gainType, limiter);
        }
        // The recorder is closed and marked unprepared only after every reading above.
        session.recorder.close();
        session.recordPrepared = false;
        FragmentActivity activity = session.getActivity();
        if (activity != null) {
            ScreenAwakeActivity awakeActivity = (ScreenAwakeActivity) activity;
            // The static recording flag is cleared before updateKeepScreenOn, so the recalculated
            // state no longer counts a recording.
            ScreenAwakeActivity.recording = false;
            awakeActivity.updateKeepScreenOn();
        }
        // Saving with the activity flag set loads the pending recording and shows the TalkBack
        // dialog. Otherwise the record page's time text is updated first and the normal save
        // dialog opens. Not saving only loads the pending recording.
        if (saveRecording) {
            if (((MainTabsFragment) session.sessionHost).isActivityFlagSet()) {
                session.loadPendingRecording();
                session.showTalkBackSaveDialog();
            } else {
                RecordingFragment hostPlayback = ((MainTabsFragment) session.sessionHost).playbackFragment;
                if (hostPlayback != null) {
                    hostPlayback.updateTimeText(recordPosition / 1000.0d);
                }
                session.showSaveDialog();
            }
        } else {
            session.loadPendingRecording();
        }

        if (myRecordingsFragment != null) {
            // The tab bar returns when the list's panel is hidden and resetTabs has not marked the
            // recording as stopped.
            if (myRecordingsFragment.panelHidden && !recordingStopped) {
                setTabsVisible(true);
            }
        }
    }

    /**
     * Callers pass true when leaving select mode: the tab bar returns and the options button is
     * disabled. With false, the options bar replaces the tabs, and if every row was marked the
     * button goes back to "mark all" and allMarked to false.
     */
    public void setRecordingStopped(boolean value) {
        if (myRecordingsFragment != null) {
            myRecordingsFragment.setSelectionMode(value, true);

            if (value) {
                setOptionsButtonDisabled(true);
            }
            setTabsVisible(value);

            if (!value && allMarked) {
                updateMarkAllText(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each new menu resets the recordings search setup flag and hides the list's no-result
        // text.
        inflater.inflate(R.menu.menu_main, menu);

        if (myRecordingsFragment != null) {
            myRecordingsFragment.searchInitialized = false;
            if (myRecordingsFragment.noResultText != null) {
                myRecordingsFragment.noResultText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setActivityLoading(boolean loading) {
        if (activityCallback != null) {
            ((MotivActivity) activityCallback).setLoading(loading);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.tab_layout, container, false);
        // Retains the instance and takes part in the options menu, so onPrepareOptionsMenu can
        // hand the menu to the pages.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        context = getActivity();
        if (context == null) {
            context = MotivApplication.appContext.getApplicationContext();
        }
        resources = context.getResources();

        viewPager = (CustomViewPager) layout.findViewById(R.id.viewpager);
        // A limit of 3 keeps all four pages alive: the current page plus 3 others. Each page
        // fragment therefore keeps its views while other tabs are shown.
        viewPager.setOffscreenPageLimit(3);

        // The preferences file holds lastScreenShown, written in onDestroy and read after the
        // first layout.
        preferences = getActivity().getSharedPreferences("com.galrera.motiv", Context.MODE_PRIVATE);

        rootLayout = layout.findViewById(R.id.rl_root_layout);
        myRecOptionsLayout = layout.findViewById(R.id.rlMyRecOptions);
        markAllButton = layout.findViewById(R.id.buttonMarkAll);
        optionsButton = layout.findViewById(R.id.imageViewMyRecOptions);
        markAllButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);

        // Tabs, covers, the pager and every child fragment are built only on a fresh start. A
        // restore only moves the pager.
        if (savedInstanceState == null) {
            dividerLine = layout.findViewById(R.id.vw_line_divider);
            tabLayout = (TabLayout) layout.findViewById(R.id.tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            for (int icon : tabIcons) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setIcon(icon);
                // Tabs are added unselected, so no listener work runs until the posted selectTab.
                tabLayout.addTab(tab, false);
            }
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
            recordCover = layout.findViewById(R.id.tab_cover_record);
            // The empty listeners consume taps on a cover, so the page below can't be touched
            // while setTabsDisabled shows it.
            recordCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing
                }
            });
            myRecordingsCover = layout.findViewById(R.id.tab_cover_my_recordingds);
            myRecordingsCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing

                }
            });
            appSettingsCover = layout.findViewById(R.id.tab_cover_app_settings);

            appSettingsCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing
                }
            });

            TabPagerAdapter pageAdapter = new TabPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
            // Keeps the tab selection in step when the user swipes the pager.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }
            });
            // Needs the tabs above to exist, because it gives each one its custom title view.
            buildTabTitles();

            FragmentManager fm = getChildFragmentManager();

            // Each child gets this fragment as its host before the pager first asks the adapter
            // for pages.
            myRecordingsFragment = new app.audio2.RecordingFragment();
            myRecordingsFragment.host = this;
            playbackFragment = new RecordingFragment();
            playbackFragment.controller = this;
            libraryFragment = new SettingsFragment();
            advSettingsFragment = new AdvancedSettingsFragment();
            advSettingsFragment.host = this;
            recordFragment = new RecordingSessionFragment();
            recordFragment.sessionHost = this;

            // The record page's frame callback and recording listener, and the meter on the device
            // page, all read from the session fragment.
            playbackFragment.frameCallback.source = recordFragment;
            playbackFragment.recordingListener = recordFragment;
            advSettingsFragment.meterCallback.source = recordFragment;

            // The session fragment is added under tag "RECORD" without a container, so it has no
            // page and no view in the pager.
            Fragment fragment = recordFragment;
            String tag = "RECORD";
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(fragment, tag);
            fragmentTransaction.commit();
            applyThemeColors(MediaStoreUtils.isNightMode(context));
            // The page stored by onDestroy (the Record tab on a first start), once the pages exist.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    selectTab(preferences.getInt("lastScreenShown", TAB_RECORD));
                }
            });
        }

        if (savedInstanceState != null) {
            // Restores the page saved under "index" by onSaveInstanceState.
            int index = savedInstanceState.getInt("index");
            viewPager.setCurrentItem(index);
        }
        // The options button starts disabled and is enabled by the mark-all button once rows are
        // marked.
        setOptionsButtonDisabled(true);
        return layout;
    }

    public final void selectTab(int position) {
        // Positions without a tab are ignored. Selecting a tab runs tabSelectedListener unless it
        // was already selected.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onDestroy() {
        // Stops without saving and releases the device when a recording is active or the list is
        // playing or paused.
        boolean playStop = false;
        if (!isRecordingActive()) {
            if (myRecordingsFragment != null) {
                if (myRecordingsFragment.isPlayingOrPaused()) {
                    playStop = true;
                }
            }
        } else {
            playStop = true;
        }
        if (playStop) {
            playbackFragment.stopRecording(false);
            AudioDeviceManager.INSTANCE.releaseDevice();
        }

        super.onDestroy();

        // Stores the shown page so the next onCreateView opens on it. apply() writes the value in
        // the background.
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("lastScreenShown", viewPager.getCurrentItem());

        prefsEditor.apply();
    }

    public void refreshRecordingList() {
        // Sorts the list. Zero-duration recordings are cleaned up only when deleted recordings
        // exist, and at most once per list fragment, because zeroDurationChecked then stays true.
        if (myRecordingsFragment != null) {
            myRecordingsFragment.sortRecordings(myRecordingsFragment.recordings);

            if (myRecordingsFragment.deletedRecordings.size() > 0) {
                if (!myRecordingsFragment.zeroDurationChecked) {
                    myRecordingsFragment.deleteZeroDurationRecordings();
                    myRecordingsFragment.zeroDurationChecked = true;
                }
            }
        }
    }

    @Override
    public void refreshMyRecordingsSelection(boolean clearVerify) {
        // Acts only while the recordings tab is selected, passing clearVerify through to
        // releasePlayer.
        boolean onMyRecordings = (tabLayout.getSelectedTabPosition() == TAB_MY_RECORDINGS);

        if (onMyRecordings) {
            myRecordingsFragment.releasePlayer(clearVerify, true);
        }
    }

    @Override
    public void stopAllPlayback() {
        if (advSettingsFragment != null) {
            MeterPoller poller = advSettingsFragment.meterCallback;
            if (poller.frameLoop != null) {
                Choreographer.getInstance().removeFrameCallback(poller.frameLoop);
                poller.frameLoop = null;
            }
        }
        if (playbackFragment != null) {
            if (playbackFragment.playbackController != null) {
                playbackFragment.playbackController.stop();
            }
            playbackFragment.stopFrameCallbacks();
        }
        if (recordFragment != null) {
            recordFragment.releaseRecorder();
        }
    }

    @Override
    public void stopPlaybackTimers() {
        if (playbackFragment != null) {
            playbackFragment.stopTimers();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();

        switch (action) {
            // Home resets the device page and refreshes it when a mic is connected, or shows its
            // no-device state. Then it breaks to return false, so the event is not consumed here.
            case android.R.id.home:
                AdvancedSettingsFragment advancedSettingsFragment = advSettingsFragment;
                advancedSettingsFragment.releaseDeviceState();
                if (CollectionChecks.isMicConnected()) {
                    advancedSettingsFragment.refreshDevice();
                } else {
                    advancedSettingsFragment.showNoDeviceState();
                }
                break;
            case R.id.action_delete_all:
                // deleteRecordings gets a copy of the list, separate from the recordings list it
                // works on.
                ArrayList<RecordingItem> list = new ArrayList<>();
                list.addAll(myRecordingsFragment.recordings);
                myRecordingsFragment.deleteRecordings(list, -1);
                return true;
            case R.id.action_recording_done:
                playbackFragment.stopRecording(true);
                return true;
            case R.id.action_select:
                // Toggling select mode needs at least one recording and a panel that is not being
                // dragged. For example, starting with selectMode false, setRecordingStopped(false)
                // swaps the tab bar for the options bar, then selectMode becomes true and the
                // title reads Done.
                if (myRecordingsFragment != null && myRecordingsFragment.getRecordingCount() > 0) {
                    if (myRecordingsFragment != null) {
                        if (myRecordingsFragment.slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING) {
                            setRecordingStopped(selectMode);
                            selectMode = !selectMode;

                            updateSelectMenuTitle();
                            myRecordingsFragment.onPrepareOptionsMenu(optionsMenu);
                        }
                    }
                }
                return true;
            case R.id.action_sort:
                // Opens the sort sheet with the list's current sort type highlighted.
                app.audio2.RecordingFragment recordingsFragment = myRecordingsFragment;
                recordingsFragment.sortSheet.show();
                SortOptionAdapter sortAdapter = recordingsFragment.sortAdapter;
                sortAdapter.selectedPosition = recordingsFragment.sortType;
                sortAdapter.notifyDataSetChanged();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean checkRecordingName(String newName) {
        RecordingFragment.MarkerController controller = playbackFragment.markerController;

        if (controller.markersChanged) {
            controller.addMarker(0L);
            controller.addMarker(Long.MAX_VALUE);
            controller.processor.exportMarkers(newName, controller.markers);
        }
        return controller.markersChanged;
    }

    @Override
    public void discardRecording() {
        RecordingFragment fragment = playbackFragment;
        if (!fragment.paused) {
            fragment.pauseRecording();
        }
        fragment.markerController.markers.clear();
        ((MainTabsFragment) fragment.controller).setSeekPosition(fragment.elapsedMillis);
        ((MainTabsFragment) fragment.controller).stopAndSavePlayback(false);
        fragment.recording = false;
        fragment.paused = false;
        fragment.resetElapsed();

        RecordingSessionFragment session = recordFragment;
        try {
            session.scanMediaFile(new File(session.storageDir, session.pendingFileName));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The stored menu is what updateSelectMenuTitle and updateMenuForTab work on, and they
        // stay no-ops or fail until this runs.
        optionsMenu = menu;

        updateSelectMenuTitle();
        updateMenuForTab();
    }

    /**
     * Recolours the tab bar, root and options bar with the toolbar colour, themes the three page
     * fragments, and recolours the settings page's cards, texts and open consent sheet. The tab
     * icons are recoloured at the end even when the rest is skipped.
     */
    public void applyThemeColors(boolean nightMode) {
        Context activityContext = getActivity();
        // Everything except the tab icons is skipped before onCreateView sets resources or while
        // detached.
        if (resources != null && activityContext != null) {
            int toolbarColor = activityContext.getColor(R.color.color_tool_bar_bg);
            tabLayout.setBackgroundColor(toolbarColor);
            rootLayout.setBackgroundColor(toolbarColor);
            myRecOptionsLayout.setBackgroundColor(toolbarColor);
            advSettingsFragment.applyTheme(nightMode);
            myRecordingsFragment.applyTheme(nightMode);
            playbackFragment.applyTheme(nightMode);

            SettingsFragment settings = libraryFragment;
            FragmentActivity settingsActivity = settings.getActivity();
            if (settingsActivity != null) {
                int secondaryColor = settingsActivity.getColor(R.color.color_text_secondary);
                int brandedColor = settingsActivity.getColor(R.color.color_app_branded);
                int appBackgroundColor = settingsActivity.getColor(R.color.color_motiv_app_bg);
                int cardColor = settingsActivity.getColor(R.color.color_card_background_color);
                settings.rootLayout.setBackgroundColor(appBackgroundColor);
                settings.notifyAboutChanged();
                BaseAdapter aboutAdapter = settings.aboutAdapter;
                if (aboutAdapter != null) {
                    aboutAdapter.notifyDataSetChanged();
                }
                LinearLayout aboutLayout = settings.aboutLayout;
                if (aboutLayout != null) {
                    aboutLayout.setBackgroundColor(cardColor);
                }
                TextView aboutTitle = settings.aboutTitleText;
                if (aboutTitle != null) {
                    aboutTitle.setTextColor(secondaryColor);
                }
                TextView aboutValue = settings.aboutValueText;
                if (aboutValue != null) {
                    aboutValue.setTextColor(brandedColor);
                }
                RecyclerView.Adapter legalAdapter = settings.legalAdapter;
                if (legalAdapter != null) {
                    legalAdapter.notifyDataSetChanged();
                }
                LinearLayout legalLayout = settings.legalLayout;
                if (legalLayout != null) {
                    legalLayout.setBackgroundColor(cardColor);
                }
                TextView legalValue = settings.legalValueText;
                if (legalValue != null) {
                    legalValue.setTextColor(brandedColor);
                }
                TextView legalTitle = settings.legalTitleText;
                if (legalTitle != null) {
                    legalTitle.setTextColor(secondaryColor);
                }
                Fragment consentFragment = settings.analyticsSheet;
                if (consentFragment != null) {
                    View consentView;
                    // consentView is assigned inside the condition, so the sheet counts as visible
                    // only when it is added, not hidden, has a view attached to a window and that
                    // view is VISIBLE.
                    boolean consentVisible = consentFragment.isAdded() && !consentFragment.isHidden()
                            && (consentView = consentFragment.getView()) != null && consentView.getWindowToken() != null
                            && consentFragment.getView().getVisibility() == View.VISIBLE;
                    if (consentVisible) {
                        AnalyticsConsentSheet sheet = settings.analyticsSheet;
                        Context appContext = settingsActivity.getApplicationContext();
                        int sheetBackground = appContext.getColor(R.color.color_card_background_color);
                        int primaryText = appContext.getColor(R.color.color_text_primary);
                        int secondaryText = appContext.getColor(R.color.color_text_secondary);
                        int previewButtonText = appContext.getColor(R.color.color_preview_button_text);
                        ((ScrollView) sheet.binding.rootView).setBackgroundColor(sheetBackground);
                        ((TextView) sheet.binding.txtModalHeader).setTextColor(secondaryText);
                        ((TextView) sheet.binding.txtModalTitle).setTextColor(primaryText);
                        ((TextView) sheet.binding.txtModalMessage).setTextColor(primaryText);
                        ((Button) sheet.binding.doneButton).setTextColor(previewButtonText);
                        sheet.initTextColors();
                        sheet.updateRadioButtons(appContext);
                    }
                }
            }
            if (markAllButton != null) {
                markAllButton.setTextColor(activityContext.getColor(R.color.color_text_primary));
            }
            if (optionsButton != null) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(context.getColor(R.color.color_text_primary),
                        PorterDuff.Mode.SRC_IN);
                optionsButton.setColorFilter(filter);
            }
        }
        updateTabIconColors();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabIconColors();
    }

    public void setTabsDisabled(boolean disabled) {
        // Disabling shows the three covers and marks the record page's device view hidden.
        tabsDisabled = disabled;

        if (playbackFragment != null) {
            if (playbackFragment.deviceFragment != null) {
                playbackFragment.deviceFragment.hidden = disabled;
            }
        }

        int visibility = disabled ? View.VISIBLE : View.GONE;

        if (recordCover != null) {
            recordCover.setVisibility(visibility);
        }

        if (myRecordingsCover != null) {
            myRecordingsCover.setVisibility(visibility);
        }

        if (appSettingsCover != null) {
            appSettingsCover.setVisibility(visibility);
        }

        if (getActivity() != null) {
            int focus = tabLayout.getSelectedTabPosition();
            int colorId;

            // The selected tab stays branded. The others take the disabled colour while disabled
            // and the non-selected colour otherwise. For example, when disabled with Record
            // selected, tab 1 is branded and tabs 0, 2 and 3 are disabled.
            int tabCount = tabLayout.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                colorId = tabsDisabled ? R.color.color_app_disabled : R.color.color_app_non_selected;
                colorId = i == focus ? R.color.color_app_branded : colorId;

                TextView tabView = (TextView) tabLayout.getTabAt(i).getCustomView();
                Drawable[] drawables = tabView.getCompoundDrawables();
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(context.getColor(colorId), PorterDuff.Mode.SRC_IN);
                tabView.setTextColor(getActivity().getColor(colorId));
                drawables[1].setColorFilter(colorFilter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Stored under "index", which onCreateView reads back to move the pager.
        savedState.putInt("index", tabLayout.getSelectedTabPosition());
    }

    @Override
    public void setRecordingMode(boolean value) {
        inRecordingMode = value;

        if (value) {
            boolean speakBack = false;
            setActivityFlag(speakBack);
        }
    }

    @Override
    public void setMonitorEnabled(boolean enable) {
        // enable is passed as is to setInputDisabled, so enabling the monitor disables the gain
        // input.
        if (playbackFragment != null) {
            MicGainFragment gain = playbackFragment.gainFragment;
            if (gain != null) {
                gain.setInputDisabled(enable);
            }
        }
    }

    @Override
    public boolean tryStartRecording(int source) {
        AppServices bridge = getAudioEngine();

        if (bridge == null) {
            return false;
        } else if (bridge.getLock() == AppServices.Switch2.OFF) {
            bridge.setMode(source);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setActivityFlag(boolean value) {
        if (activityCallback != null) {
            ((MotivActivity) activityCallback).touchExplorationEnabled = value;
        }
    }

    /**
     * Called on every tab selection, suppressed ones included.
     */
    public final void notifyActivityTab(int position) {
        if (activityCallback != null) {
            ((MotivActivity) activityCallback).updateNavigation(position);
        }
    }

    /**
     * suppressTabSelect is set first, so the selectTab below only syncs the pager. An active
     * recording is stopped without saving, and its item is kept for the list through
     * pendingReselect before the session returns to ready.
     */
    public void resetTabs() {
        dismissFileOptions();

        suppressTabSelect = true;
        if (isRecordingActive()) {
            recordingStopped = true;
            playbackFragment.stopRecording(false);
            RecordingSessionFragment session = recordFragment;
            RecordingItem recording = session.currentRecording;
            session.resetToReady();
            ((MainTabsFragment) session.sessionHost).stopPlaybackTimers();
            selectedRecording = recording;
            pendingReselect = true;

            if (advSettingsFragment != null) {
                advSettingsFragment.hideRecordingView();
            }
        }
        if (playbackFragment != null) {
            playbackFragment.updateTimeRemaining();

            // Posted to the page's root view, so the label update runs after the current pass.
            playbackFragment.rootView.post(new LabelUpdater(playbackFragment));
        }
        if (myRecordingsFragment != null) {
            myRecordingsFragment.pauseActivityPlayback();
        }

        // The position is read before removeAllTabs, which clears the selection.
        int focus = tabLayout.getSelectedTabPosition();

        if (myRecOptionsLayout != null) {
            if (allMarked) {
                markAllButton.setText(resources.getString(R.string.txt_unmark_all_button));
            } else {
                markAllButton.setText(resources.getString(R.string.txt_mark_all_button));
            }
        }

        tabLayout.removeAllTabs();

        for (int icon : tabIcons) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setIcon(icon);
            tabLayout.addTab(tab, false);
        }
        // Adding the same listener again leaves a single registration, because TabLayout skips
        // listeners it already holds.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        selectTab(focus);
        // Titles are built after selecting, so the focused tab gets the branded colour.
        buildTabTitles();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public final void buildTabTitles() {
        // Gives every tab one shared text size: the largest at which each upper-cased title fits
        // the custom view's max width. The paint is reset after each title, so every title starts
        // from the same size. For example, if all titles fit at 14px but one needs 12px, all four
        // tabs use 12px.
        if (getActivity() != null) {
            String[] titles = getActivity().getResources().getStringArray(R.array.ary_tab_titles);
            TextView tabView = (TextView) View.inflate(context, R.layout.tab_custom_layout, null);
            float tabTextSize = Float.MAX_VALUE;
            float originalTextSize, textSize, maxTextWidth, textWidth;
            maxTextWidth = tabView.getMaxWidth();
            Paint paint = tabView.getPaint();
            // shrink each upper-cased title until it fits, keep the smallest size for all tabs
            for (String item : titles) {
                String upCase = item.toUpperCase();
                originalTextSize = paint.getTextSize();
                textWidth = paint.measureText(upCase);
                textSize = originalTextSize;

                while (textWidth > maxTextWidth) {
                    textSize--;
                    paint.setTextSize(textSize);
                    textWidth = paint.measureText(upCase);
                }
                paint.setTextSize(originalTextSize);
                if (textSize < tabTextSize) {
                    tabTextSize = textSize;
                }
            }

            int focus = tabLayout.getSelectedTabPosition();
            // Each tab gets a fresh custom view with its title, its icon as the top drawable
            // tinted by selection, and the shared size in pixels. The icon is read at the same
            // index, so the title array must not be longer than tabIcons.
            for (int i = 0; i < titles.length; i++) {
                tabView = (TextView) View.inflate(context, R.layout.tab_custom_layout, null);
                tabView.setText(titles[i]);
                tabView.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[i], 0, 0);
                int colorId = (i == focus) ? R.color.color_app_branded : R.color.color_app_non_selected;
                Drawable[] drawables = tabView.getCompoundDrawables();
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(context.getColor(colorId), PorterDuff.Mode.SRC_IN);
                tabView.setTextColor(getActivity().getColor(colorId));
                drawables[1].setColorFilter(colorFilter);
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(tabView);
                }
            }
        }
    }

    public void showDoNotDisturbSnackbar() {
        // Acts only with a mic connected, an activity callback and the Record tab selected.
        if (CollectionChecks.isMicConnected() && activityCallback != null
                && tabLayout.getSelectedTabPosition() == TAB_RECORD) {
            MotivActivity activity = (MotivActivity) activityCallback;
            // Shows when the mode that applies is off. For example, when useDoNotDisturb is true
            // and Do Not Disturb is off, the Do Not Disturb message appears, and when it is false
            // the airplane-mode setting decides.
            if (CollectionChecks.useDoNotDisturb() ? !activity.doNotDisturbEnabled : !activity.airplaneModeEnabled) {
                Snackbar snackbar = activity.snackbar;
                // No new snackbar is built while the stored one is shown or queued.
                if (snackbar == null || !snackbar.isShownOrQueued()) {
                    LinearLayout rootView = (LinearLayout) activity.findViewById(R.id.ll_root);
                    CharSequence message = CollectionChecks.useDoNotDisturb()
                            ? activity.resources.getText(R.string.txt_do_not_disturb_message)
                            : activity.resources.getText(R.string.txt_airplane_mode_message);
                    int textColor = activity.getColor(R.color.color_text_primary_invert);
                    // The snackbar stays until closed, with branded background, inverted text in
                    // up to three lines and a close action. pendingSnackbar records that it was
                    // shown.
                    activity.snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
                    ((SnackbarContentLayout) ((ViewGroup) activity.snackbar.getView()).getChildAt(0))
                            .getActionView().setTextColor(textColor);
                    View snackbarView = activity.snackbar.getView();
                    snackbarView.setBackgroundColor(activity.getColor(R.color.color_app_branded));
                    TextView messageView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    messageView.setTextColor(textColor);
                    messageView.setMaxLines(3);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.dimen_text_size_airplane));
                    Snackbar shownSnackbar = activity.snackbar;
                    String closeText = activity.resources.getString(R.string.txt_close_button);
                    ToggleClickListener closeListener = new ToggleClickListener(activity);
                    shownSnackbar.setAction(closeText, closeListener);
                    activity.snackbar.show();
                    activity.pendingSnackbar = true;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonMarkAll) {
            // updateMarkAllText flips allMarked, so markAll below holds the new state. Starting
            // from allMarked false: the label becomes "unmark all", allMarked turns true, every
            // row is checked, remainingCount equals the list size and the options button is enabled.
            updateMarkAllText(allMarked);
            boolean markAll = allMarked;
            app.audio2.RecordingFragment recordingsFragment = myRecordingsFragment;
            recordingsFragment.singleSelectMode = false;
            FileListAdapter adapter = recordingsFragment.listAdapter;
            adapter.highlighted = false;
            adapter.setSelectedPosition(-1);
            if (markAll) {
                recordingsFragment.setAllChecked(true);
                recordingsFragment.remainingCount = recordingsFragment.recordings.size();
            } else {
                recordingsFragment.setAllChecked(false);
                recordingsFragment.remainingCount = 0;
            }
            recordingsFragment.listAdapter.notifyDataSetChanged();
            setOptionsButtonDisabled(!allMarked);
        } else if (id == R.id.imageViewMyRecOptions) {
            Activity activity = getActivity();
            if (activity != null) {
                // The popup is anchored to the options image. Rename, edit and artwork items are
                // always removed, and share and conversions are also removed while a recording is
                // active.
                fileOptionsMenu = new PopupMenu(context, activity.findViewById(R.id.imageViewMyRecOptions));
                fileOptionsMenu.inflate(R.menu.menu_file_options);

                Menu menu = fileOptionsMenu.getMenu();
                menu.removeItem(R.id.action_file_rename);
                menu.removeItem(R.id.action_file_edit);

                menu.removeItem(R.id.action_file_add_artwork);
                menu.removeItem(R.id.action_file_change_artwork);
                menu.removeItem(R.id.action_file_remove_artwork);

                if (isRecordingActive()) {
                    menu.removeItem(R.id.action_file_share);
                    menu.removeItem(R.id.action_file_convert_to_aac);
                    menu.removeItem(R.id.action_file_convert_to_flac);
                    menu.removeItem(R.id.action_file_convert_to_wav);
                }
                // fileMenuShowing lets dismissFileOptions close this popup later, for example from
                // switchToRecordTabIfNeeded and resetTabs.
                fileMenuShowing = true;
                fileOptionsMenu.show();
                fileOptionsMenu.setOnMenuItemClickListener(new FileOptionsItemClickListener(MainTabsFragment.this));
                fileOptionsMenu.setOnDismissListener(new FileOptionsDismissListener(MainTabsFragment.this));
            }
        }
    }

    public void setPlaybackControlsVisible(boolean visible) {
        // Shows or hides the monitor icon on the record page's device view. Hiding also calls
        // setAccessibilityHidden(false).
        if (playbackFragment != null) {
            if (playbackFragment.deviceFragment != null) {
                playbackFragment.deviceFragment.monitorIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (!visible) {
                playbackFragment.setAccessibilityHidden(false);
            }
        }
    }

    public void setPlaybackProgressVisible(boolean visible) {
        // Shows or hides the EQ icon on the record page's device view.
        if (playbackFragment != null) {
            if (playbackFragment.deviceFragment != null) {
                if (visible) {
                    playbackFragment.deviceFragment.eqIcon.setVisibility(View.VISIBLE);
                } else {
                    playbackFragment.deviceFragment.eqIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setWaveformVisible(boolean visible) {
        // Shows or hides the HPF icon on the record page's device view.
        if (playbackFragment != null) {
            if (playbackFragment.deviceFragment != null) {
                playbackFragment.deviceFragment.hpfIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The options bar and the tab bar never show together. INVISIBLE keeps the tab bar's space in
     * the layout.
     */
    public final void setTabsVisible(boolean visible) {
        if (visible) {
            myRecOptionsLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            myRecOptionsLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label always names the next action. With b true it reads "mark all" and allMarked
     * becomes false. With b false it reads "unmark all" and allMarked becomes true.
     */
    public final void updateMarkAllText(boolean b) {
        if (b) {
            markAllButton.setText(resources.getString(R.string.txt_mark_all_button));
        } else {
            markAllButton.setText(resources.getString(R.string.txt_unmark_all_button));
        }
        allMarked = !b;
    }

    public void setTransportVisible(boolean visible) {
        // Shows or hides the stereo swap icon on the record page's device view.
        if (playbackFragment != null) {
            if (playbackFragment.deviceFragment != null) {
                playbackFragment.deviceFragment.stereoSwapIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void updateTabContent() {
        // Does nothing on the recordings tab. Record runs setupWhenReady. Device prepares the
        // record UI, starts the meter when a device exists and updates the EQ summary. The
        // snackbar call then acts only on Record.
        if (tabLayout.getSelectedTabPosition() != TAB_MY_RECORDINGS) {
            if (tabLayout.getSelectedTabPosition() == TAB_RECORD && playbackFragment != null) {
                playbackFragment.setupWhenReady();
            } else if (tabLayout.getSelectedTabPosition() == TAB_DEVICE) {
                if (playbackFragment != null && advSettingsFragment != null) {
                    playbackFragment.initRecordingUi();
                    AdvancedSettingsFragment fragment = advSettingsFragment;
                    if (AudioDeviceManager.INSTANCE.device != null) {
                        fragment.meterCallback.start();
                    }
                    fragment.updateEqualizerSummary();
                }
            }
            showDoNotDisturbSnackbar();
        }
    }

    /**
     * Stops the record tab's live meter and waveform before the recording is stopped, when another
     * app takes the audio (MotivActivity.onPlay).
     */
    public void finishRecording() {
        if (playbackFragment != null) {
            playbackFragment.stopFrameCallbacks();
        }
    }

    @Override
    public void stopRecordingSession() {
        playbackFragment.stopRecording(true);
    }

    /**
     * true starts or resumes recording on the record tab, false pauses it. The record tab's
     * startRecording toggles, so it is called only when the state differs.
     */
    public void onRecordRequested(boolean start) {
        if (playbackFragment != null && playbackFragment.recording != start) {
            playbackFragment.startRecording();
        }
    }

    public void switchToRecordTabIfNeeded() {
        // Acts only from the recordings tab. Selecting Record runs its setup, the file popup
        // closes and the pager moves to match.
        if (getSelectedTabPosition() == TAB_MY_RECORDINGS) {
            selectTab(TAB_RECORD);
            dismissFileOptions();
            viewPager.setCurrentItem(TAB_RECORD);
        }
    }

    public final void setTabBarHeight(boolean visible, boolean animate) {
        // Does nothing unless isAdded() holds; dividerLine and tabLayout must exist past that check.
        if (!isAdded()) {
            return;
        }

        // Visible uses the tab_height dimension and shows the divider. Hidden animates the height
        // to 0 and removes the divider.
        if (visible) {
            dividerLine.setVisibility(View.VISIBLE);
            int tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
            MediaStoreUtils.animateViewHeight(tabLayout, tabHeight, animate);
        } else {
            dividerLine.setVisibility(View.GONE);
            MediaStoreUtils.animateViewHeight(tabLayout, 0, animate);
        }
    }

    public void setTabBarVisible(boolean visible, boolean animate) {
        // Always stored, but applied at once only on the recordings tab. That tab applies it again
        // whenever it is selected.
        tabBarVisible = visible;
        if (tabLayout.getSelectedTabPosition() == TAB_MY_RECORDINGS) {
            setTabBarHeight(visible, animate);
        }
    }

    /**
     * Declares no methods. Every use casts it to MotivActivity.
     */
    public interface ActivityCallback {
    }

    /**
     * Uses the child fragment manager, so the pages are children of this fragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count equals the number of icons, so four pages.
            return MainTabsFragment.this.tabIcons.length;
        }

        /**
         * Page i shows the fragment of tab i, created in onCreateView before the pager first lays
         * out its pages.
         */
        @Override
        public Fragment getItem(int position) {
            // The default branch returns the app-settings fragment for position 3 and for any
            // other position.
            switch (position) {
                case TAB_DEVICE:
                    return advSettingsFragment;
                case TAB_RECORD:
                    return playbackFragment;
                case TAB_MY_RECORDINGS:
                    return myRecordingsFragment;
                default:
                    return libraryFragment;
            }
        }
    }
}
