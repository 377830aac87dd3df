/*
 * Drives the audio edit screen as a RelativeLayout. It finds its child views after inflation,
 * wires their listeners, and passes user actions to the player held by `bridge`. Fade, selection,
 * mirror-switch and marker edits become `StateRecord` objects that `recordEdit` sends to the
 * player as undo entries, except while `isUpdating` is set. `onFinishInflate` builds the views
 * first, and `setActivity` then themes them. `setUiMarkerRef` creates `markerAdapter`, which
 * `updateLayoutVisibility` and `setMarkers` read. `setMipMap` sets the duration and level that
 * marker views are laid out with. The enhance switch opens a cached `.enhance` file or starts an
 * analysis whose progress is polled on a separate thread.
 */
package com.galrera.motiv.edit.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.galrera.motiv.R;
import com.galrera.motiv.edit.EditActivity;
import com.galrera.motiv.edit.EditSession;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;

import base.HostActivity;

import app.motiv.callbacks.MediaPlaybackBase;

import app.core.DialogFactory;
import app.core.InputDismissListener;
import app.core.MediaStoreUtils;
import app.core.NameConfirmListener;

import app.postprocess.EnhanceController;

import app.model.Slot;
import app.model.StateRecord;

import app.table.Grid;
import app.table.Record;

import app.editor.DurationMarkerView;
import app.editor.EditController;
import app.editor.EditToolbar;
import app.editor.HeavyEnhanceClickListener;
import app.editor.LightEnhanceClickListener;
import app.editor.MarkerDispatcher;
import app.editor.MarkerEvents;
import app.editor.MarkerListPresenter;
import app.editor.MediumEnhanceClickListener;
import app.editor.PlaybackControls;
import app.editor.ProgressPollTask;

import prefs.PreferenceHelper;

import comparators.CueComparator;

import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Custom view for EditActivity
 */
public class EditUiView extends RelativeLayout implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

  public static final int DEFAULT_STATE;

  static {
    DEFAULT_STATE = 0;
  }

  /**
   * Preference key for the fade mirror switch. `onCheckedChanged` writes it on every change, and
   * `onFinishInflate` reads it back with a default of false.
   */
  private final static String KEY_SWITCH_STATUS = "fade mirror switch status";
  /**
   * Context given to the constructor, used for strings, colours, dialogs and starting the
   * learn-more link activity.
   */
  public Context context;
  /**
   * True only between `setContextMenu` showing the menu and `hideContextMenu` hiding it; tab
   * changes check it before hiding.
   */
  public boolean contextMenuVisible;
  public boolean shouldRestore;
  public PlayHeadView playHead;
  public PlayDurationView playDuration;
  public TimeStampView timeStamp;
  public FadeTimeStampView fadeTimeStamp;
  public RelativeLayout appBarLayout;
  public EditToolbar actionBarController;
  public RecyclerView markersList;
  public ImageButton addMarkerButton;
  public View dummyView;
  public RelativeLayout markerContainer;
  public RelativeLayout fadeMirrorContainer;
  public RelativeLayout enhanceContainer;
  public RelativeLayout analyzRecordingContainer;
  public LinearLayout enhanceButtons;
  public TextView analyzRecordingView;
  public ProgressBar analyzeProgressBar;
  public CardView enhanceCardView;
  public View enhanceDivider;
  public TextView enhanceTitleView;
  public TextView enhanceDescriptionView;
  public TextView enhanceButtonDescriptionView;
  public Button enhanceLightButton;
  public Button enhanceMediumButton;
  public Button enhanceHeavyButton;
  public ImageButton addMarkerLandButton;
  public RelativeLayout markerViewContainer;
  /**
   * Play, repeat and duration controls, created in `onFinishInflate` and themed in `applyTheme`;
   * `hidePlayDuration` reads its `playing` flag.
   */
  public EditContainer editContainer;
  public PlaybackControls loopPanel;
  public MarkedWaveform waveform;
  public AlertDialog loadingDialog;
  public SwitchCompat mirrorSwitch;
  public SwitchCompat enhanceSwitch;
  public FadeInOutView fadeInOut;
  public TabLayout tabLayout;
  public SelectedAreaView selectedArea;
  public ContextMenuView contextMenu;
  public Toolbar toolbar;
  /**
   * Bound to the looper of the thread that builds the view, so the hide runnables posted with
   * one-second delays run there.
   */
  public Handler handler = new Handler(Looper.myLooper());
  public MarkerEvents markerModel;
  /**
   * Marker views in the same order as `markerAdapter.adapter.markers`, so one index addresses
   * both; the rename callback, `highlightMarker` and `updateMarkerPositions` rely on this.
   */
  public List<MarkerView> markerViews = new ArrayList<>();
  public TextView fadeTitle;
  public TextView markersTitle;
  public TextView mirrorText;
  /**
   * -1 means no marker is selected; `applyTheme` passes it back to `highlightMarker` so the
   * selection colour survives a theme change.
   */
  public int selectedMarkerIndex = -1;
  /**
   * Locale captured in `onFinishInflate`; `onConfigurationChanged` compares against it to decide
   * whether resources need updating.
   */
  public Locale locale;
  public Resources resources;
  /**
   * Set by `setActivity`; `hideContextMenu` does nothing while it is null, and `applyTheme` uses
   * its window for the status bar colour.
   */
  public HostActivity activity;
  /**
   * Tablet support.
   */
  public boolean isTablet;
  /**
   * While true, fade, mirror, selection and marker changes still apply but add no undo entry.
   */
  public boolean isUpdating;
  /**
   * Current file's name
   */
  public String fileName;
  /**
   * Current file's duration.
   */
  public long duration;
  /**
   * Fade Mirror switch status
   */
  public boolean fadeMirror;
  /**
   * Set when a fade drag has begun; checked by the next mirror switch click.
   */
  public boolean fadeMirrorPending = false;
  /**
   * Current mipmap(waveform) level.
   */
  public int mipMapLevel;
  /**
   * Marker scale values.
   */
  public float markerScaleX = 1.0f;
  /**
   * Both scales are applied to each new marker through `zoomIn` in `addMarker`.
   */
  public float markerScaleY = 1.0f;
  /**
   * The bridge reference for accessing Edit back-end methods.
   */
  public EditController bridge;
  public float[] coordinates = new float[2];
  /**
   * Mirrors the current state of both add-marker buttons, so repeated enable or disable calls do
   * nothing after the first.
   */
  public boolean buttonsEnabled = true;
  public float trimStartOffset;
  public long lastSeekPosition;
  /**
   * `setMipMap` resets `lastSeekPosition` to 0 and sets `lastDuration` to the loaded duration.
   */
  public long lastDuration;
  /**
   * Starts at LIGHT; its ordinal indexes `getEnhanceLevel`, and `updateEnhanceModeButtons` selects
   * the matching button.
   */
  public AudioEnhancerPlugin.AudioEnhancerMode enhanceMode = AudioEnhancerPlugin.AudioEnhancerMode.LIGHT;
  /**
   * Null until `setUiMarkerRef` runs; `updateLayoutVisibility` and `setMarkers` dereference it.
   */
  public MarkerListPresenter markerAdapter;
  /**
   * Index of the marker that is selected for rename.
   */
  public int renameMarkerIndex;
  /**
   * Name of the marker that is selected for rename.
   */
  public String renameMarkerName;
  /**
   * Handed to every marker view created in `addMarker`.
   */
  public MarkerView.MarkerListener markerListener = new MarkerHandler();
  /**
   * Reacts to the fade handles: while a handle is dragged it shows the time label, and when the
   * handle is released it records the change for undo and tells the player.
   */
  public FadeInOutView.FadeListener fadeListener = new FadeEditListener() {
    @Override
    public void onFadeMoved(float x, float time) {
      hideContextMenu();
      // The label text is the fade time truncated to whole milliseconds.
      fadeTimeStamp.setDurationText((int) time);
      FadeTimeStampView label = fadeTimeStamp;
      label.moveBox(x - label.padding, label.labelWidth / 2);
      // The label is shown only while the trim tab (position 0) is selected; `hideFadeTimeStamp`
      // hides it again.
      if (tabLayout.getSelectedTabPosition() == 0) fadeTimeStamp.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFadeEdgeChanged(long time, boolean left) {
      // No undo entry is recorded while isUpdating is set, so changes applied in that state never
      // add to the undo stack. The same guard is used in onFadeChanged, the mirror click and
      // recordMarkerAction.
      if (!isUpdating) {
        // Marks a fade drag so the next mirror switch click can skip recording while the switch is
        // on.
        fadeMirrorPending = true;
        // Records which side changed and its time as edit type 6, with `enabled` false.
        StateRecord data = new StateRecord(4);
        data.enabled = false;
        data.time = time;
        data.flag = left;
        recordEdit(6, data);
      }
      // Hides the fade label one second after the change.
      handler.postDelayed(hideFadeTimeStamp, 1000L);
    }

    @Override
    public void onFadeChanged(boolean enabled, long leftTime, long rightTime,
                             long lastFadeInPosition, long lastFadeOutPosition, boolean isFadeIn) {
      // Disabled fade changes record nothing and leave the player untouched; only the label timer
      // below runs.
      if (enabled) {
        // Edit types follow the mode. Mirrored records both times as type 3; otherwise a fade-in
        // records `leftTime` as type 1 and a fade-out records `rightTime` as type 2. For example,
        // a fade-out ending at 9000 ms without mirror records 9000 as type 2.
        int editType = 1;
        if (fadeMirror) {
          if (!isUpdating) {
            StateRecord data = new StateRecord(1);
            data.update(-1, leftTime, rightTime, null);
            recordEdit(3, data);
          }
        } else if (!isUpdating) {
          StateRecord data = new StateRecord(1);
          if (isFadeIn) {
            data.update(-1, leftTime, 0L, null);
          } else {
            data.update(-1, rightTime, 0L, null);
            editType = 2;
          }
          recordEdit(editType, data);
        }

        // The player only learns the new fade selection while enhance is on.
        if (enhanceEnabled) {
          bridge.player.setSelection(fadeMirror, isFadeIn, lastFadeInPosition, lastFadeOutPosition);
        }
      }

      handler.postDelayed(hideFadeTimeStamp, 1000L);
    }
  };
  /**
   * Whether enhance is switched on.
   */
  public boolean enhanceEnabled = false;
  /**
   * Indicate if enhance for the current audio file is done.
   */
  public boolean enhanceReady = false;
  /**
   * Reset to 0 by `startEnhance` before the progress poller starts.
   */
  public int analysisProgress = 0;
  /**
   * Hides the play time label unless the loop panel is currently playing, so the label stays
   * visible during playback.
   */
  public Runnable hidePlayDuration = new Runnable() {
    @Override
    public void run() {
      if (!loopPanel.playing) {
        playDuration.setVisibility(View.INVISIBLE);
      }
    }
  };
  /**
   * Absolute path of the `enhance` directory under the app's files directory, set up in
   * `onFinishInflate`; enhanced copies are stored there as the file name plus `.enhance`.
   */
  public String enhancePath;
  public Spannable enhanceDescriptionText;
  /**
   * Set to false when enhance is switched on and to true when it is switched off.
   */
  public boolean enhanceBypassed = false;
  public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      if (contextMenuVisible) {
        hideContextMenu();
      }

      // Tab 0 is trim and tab 1 is split, as added in onFinishInflate. Selecting split pauses the
      // player into its split state, and any other tab returns it to its trim state.
      int mode = tab.getPosition();
      // The toolbar controller keeps the same tab index as its mode.
      actionBarController.mode = mode;
      if (mode == 1) {
        bridge.player.pause();
      } else {
        bridge.player.prepare();
      }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
      if (contextMenuVisible) {
        hideContextMenu();
      }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
  };
  /**
   * Posted by the selection callbacks to hide the time label after a delay.
   */
  public Runnable hideTimeStamp = new Runnable() {
    @Override
    public void run() {
      timeStamp.setVisibility(View.INVISIBLE);
    }
  };

  public Runnable hideFadeTimeStamp = new Runnable() {
    @Override
    public void run() {
      fadeTimeStamp.setVisibility(View.INVISIBLE);
    }
  };
  /**
   * Given to the context menu each time `setContextMenu` shows it.
   */
  public ContextMenuView.ContextMenuListener contextMenuListener = new ContextMenuHandler();
  /**
   * Callback to power the marker rename dialog.
   */
  public DialogFactory.RenameCallback markerNameListener = new DialogFactory.RenameCallback() {
    @Override
    public void onRenameCancel(DialogFactory.FileAction mode) {
      // Builds a warning dialog from title, message and OK strings. Its positive button reaches
      // `menuListener`, which reopens the rename dialog for the saved marker.
      String[] menuItems = new String[3];
      menuItems[0] = getResources().getString(R.string.txt_edit_marker_invalid_title);
      menuItems[1] = getResources().getString(R.string.txt_edit_marker_name_invalid_message);
      menuItems[2] = getResources().getString(R.string.txt_ok_button);

      DialogFactory.showTwoButtonDialog(getContext(), menuItems, menuListener, mode);
    }

    @Override
    public void onRenameResult(final String name, final DialogFactory.FileAction mode) {
    }

    @Override
    public void onRenameAction(View target, final String name, final DialogFactory.FileAction mode) {
      // The tag holds the marker's index. The old label is recorded as marker action 3 before the
      // rename so that undo can restore it, which is why this call must come before
      // `renameMarker`.
      int markerIndex = (Integer) target.getTag();
      recordMarkerAction(3, markerIndex, -1L, -1L, markerAdapter.adapter.markers.get(markerIndex).label);
      // The view and the list entry are renamed with the same index, keeping `markerViews` and the
      // adapter in step.
      markerViews.get(markerIndex).setMarkerName(name);
      markerAdapter.renameMarker(markerIndex, name);
    }

    @Override
    public void onRenameDialogAction(AlertDialog dialog, String text) {
    }
  };
  /**
   * Callback to power the two button dialog.
   */
  public DialogFactory.DialogButtonCallback menuListener = new DialogFactory.DialogButtonCallback() {
    // Only the RENAME action reacts: it reopens the rename dialog with the index and name saved by
    // `showRenameDialog`.
    @Override
    public void onPositive(View target, DialogFactory.FileAction mode) {
      if (mode.equals(DialogFactory.FileAction.RENAME)) {
        showRenameDialog(renameMarkerIndex, renameMarkerName);
      }
    }

    @Override
    public void onNegative(View target, DialogFactory.FileAction mode) {
    }
  };

  /**
   * Only stores the context; child views are looked up later in `onFinishInflate`.
   */
  public EditUiView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  /**
   * Inflates a marker view without attaching it, fills in its timeline, time, name and gesture
   * detector, then adds it to the container and to `markerViews`. The position is truncated to
   * whole milliseconds, so 1234.7 becomes 1234. The new marker takes the play head's current
   * scroll so it lines up with the scrolled waveform.
   */
  public final void addMarker(String name, float scaledPos) {
    ViewGroup container = markerViewContainer;
    MarkerView v = (MarkerView) LayoutInflater.from(container.getContext())
        .inflate(R.layout.marker_view, container, false);
    MarkerEvents events = markerModel;
    long totalDuration = duration;
    int level = mipMapLevel;
    long position = (long) scaledPos;
    v.setTimeline(totalDuration, level);
    v.editListener = events;
    v.cachedTime = totalDuration;
    v.currentTime = position;
    v.timeStamp = position;
    v.markerName = name;
    v.touchHelper = new GestureDetectorCompat(v.getContext(), v.gestureListener);
    v.zoomIn(markerScaleX, markerScaleY);
    v.setMarkerListener(markerListener);
    markerViewContainer.addView(v);
    markerViews.add(v);
    v.setScrollDis(playHead.getScrollX());
  }

  /**
   * Wraps the edit type and its record in a `Slot` and hands it to the player. It then enables the
   * undo item and tints it in the brand colour. Types used here are 0 marker, 1 fade-in, 2
   * fade-out, 3 mirrored fade, 4 and 5 selection start and end, 6 fade edge, and 7 mirror switch.
   */
  public final void recordEdit(int editType, StateRecord data) {
    Slot action = new Slot(editType, data);
    bridge.player.setEffectsProcessor(action);
    EditToolbar toolbarController = actionBarController;
    toolbarController.undoItem.setEnabled(true);
    toolbarController.undoItem.setIcon(R.drawable.ic_undo_enabled);
    Drawable icon = toolbarController.undoItem.getIcon();
    icon.setTint(toolbarController.context.getColor(R.color.color_app_branded));
  }

  /**
   * A position counts as available unless some marker lies less than 1000 ms from it. With a
   * marker at 5000, position 5999 is refused (difference 999) and 6000 is accepted. With no
   * markers every position is available.
   */
  public final boolean isPositionAvailable(long pos) {
    for (int i = 0; i < markerViews.size(); i++) {
      if (Math.abs(markerViews.get(i).getTimeStamp() - pos) < 1000L) {
        return false;
      }
    }

    return true;
  }

  /**
   * In landscape on a phone only the timeline add button is shown, and the marker list and its
   * container are hidden. In landscape on a tablet nothing changes. Any other orientation shows
   * the list and makes the landscape button INVISIBLE, so it keeps its layout space.
   */
  public final void updateLayoutVisibility(int orientation) {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // landscape mode, we only have add Marker button on time line
      if (!MediaStoreUtils.isTablet(getContext())) {
        addMarkerLandButton.setVisibility(View.VISIBLE);
        markerContainer.setVisibility(View.GONE);
        markerAdapter.recyclerView.setVisibility(View.GONE);
      }
    } else {
      addMarkerLandButton.setVisibility(View.INVISIBLE);
      markerContainer.setVisibility(View.VISIBLE);
      markerAdapter.recyclerView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Marker edit helper for Undo recording.
   */
  public final void recordMarkerAction(int action, int index, long position1, long position2, String markerName) {
    // Every marker action is stored as edit type 0; `action` becomes the record's own type, and -1
    // fills unused positions, as in a rename.
    if (!isUpdating) {
      StateRecord data = new StateRecord(action);
      data.update(index, position1, position2, markerName);
      recordEdit(0, data);
    }
  }

  /**
   * Both add buttons are disabled together and drawn in the primary text colour at half opacity;
   * `applyTheme` reproduces this look from `isEnabled`.
   */
  public final void disableAddButtons() {
    if (buttonsEnabled) {
      addMarkerButton.setEnabled(false);
      addMarkerButton.setColorFilter(getContext().getColor(R.color.color_text_primary));
      addMarkerButton.setAlpha(0.5f);
      addMarkerLandButton.setEnabled(false);
      addMarkerLandButton.setColorFilter(getContext().getColor(R.color.color_text_primary));
      addMarkerLandButton.setAlpha(0.5f);
      buttonsEnabled = false;
    }
  }

  /**
   * Reverses `disableAddButtons`: branded colour and full opacity for both buttons.
   */
  public final void enableAddButtons() {
    if (!buttonsEnabled) {
      addMarkerButton.setEnabled(true);
      addMarkerButton.setColorFilter(getContext().getColor(R.color.color_app_branded));
      addMarkerButton.setAlpha(1.0f);
      addMarkerLandButton.setEnabled(true);
      addMarkerLandButton.setColorFilter(getContext().getColor(R.color.color_app_branded));
      addMarkerLandButton.setAlpha(1.0f);
      buttonsEnabled = true;
    }
  }

  public boolean getAudioFocusGranted() {
    // Delegates to the controller's playback lock state.
    return bridge.isPlaybackLocked();
  }

  /**
   * With USB connected it shows a cannot-play snackbar and returns true, reporting the click as
   * handled; otherwise it returns false.
   */
  public boolean getAudioTransientLossOnClick() {
    EditActivity editActivity = (EditActivity) bridge.activity;
    boolean handled;
    if (editActivity.app.usbConnected) {
      editActivity.showCannotPlaySnackbar();
      handled = true;
    } else {
      handled = false;
    }
    return handled;
  }

  public String getEnhanceLevel() {
    // Maps enum ordinals 0, 1 and 2 to Low, Medium and High; an ordinal above 2 throws
    // ArrayIndexOutOfBoundsException.
    return new String[]{"Low", "Medium", "High"}[enhanceMode.ordinal()];
  }

  public long getFadeInPos() {
    // The float timestamps from the fade and selection views are truncated to whole milliseconds
    // by the long casts.
    return (long) fadeInOut.getLeftTimeStamp();
  }

  public long getFadeOutPos() {
    return (long) fadeInOut.getRightTimeStamp();
  }

  public List<Record> getMarkerList() {
    // Returns the adapter's live list, the same object `setMarkers` stored, not a copy.
    return markerAdapter.adapter.markers;
  }

  public long getPlayHeadPosition() {
    return playHead.getPlayHeadPosition();
  }

  public long getSelectedAreaLeftTimeStamp() {
    return (long) selectedArea.getLeftTimeStamp();
  }

  public long getSelectedAreaRightTimeStamp() {
    return (long) selectedArea.getRightTimeStamp();
  }

  /**
   * Posts to the UI thread so any thread can call it. The visibility check runs inside the
   * runnable, so several queued calls hide the menu only once.
   */
  public void hideContextMenu() {
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (contextMenuVisible) {
            contextMenu.setVisibility(GONE);
            contextMenuVisible = false;
          }
        }
      });
    }
  }

  /**
   * Paints the chosen marker's line and head in the brand colour and resets every other marker to
   * its own `markerColor`. An index that matches no marker, such as -1, resets them all.
   */
  public final void highlightMarker(int selectedMarker) {
    selectedMarkerIndex = selectedMarker;
    for (int i = 0; i < markerViews.size(); i++) {
      if (i == selectedMarker) {
        MarkerView marker = markerViews.get(i);
        marker.linePaint.setColor(marker.context.getColor(R.color.color_app_branded));
        marker.markerPaint.setColor(marker.context.getColor(R.color.color_app_branded));
        marker.invalidate();
      } else {
        MarkerView marker = markerViews.get(i);
        marker.linePaint.setColor(marker.markerColor);
        marker.markerPaint.setColor(marker.markerColor);
        marker.invalidate();
      }
    }
  }

  /**
   * Drops the waveform data and clears the session's editing flag before releasing the player and
   * audio focus, then closes the activity.
   */
  public void closeEditor() {
    waveform.mipMap = null;
    EditController controller = bridge;
    EditSession.editing = false;
    controller.player.release();
    ((EditActivity) controller.activity).releaseAudioFocus();
    ((EditActivity) controller.activity).onReleased();
    activity.finish();
  }

  /**
   * Toggles play/pause.
   */
  public void togglePlayback(boolean isRestart) {
    // The controller's activity is used through its `MediaPlaybackBase` state and media
    // controller.
    MediaPlaybackBase playbackActivity = (EditActivity) bridge.activity;
    if (isRestart) {
      playbackActivity.playSilentSound();
    }
    // Only state 0 starts playback. Any other value pauses and resets the state to 0. A restart
    // plays a short silent sound before toggling.
    if (playbackActivity.playbackState == 0) {
      MediaControllerCompat.getMediaController(playbackActivity).getTransportControls().play();
      playbackActivity.playbackState = 1;
    } else {
      MediaControllerCompat.getMediaController(playbackActivity).getTransportControls().pause();
      playbackActivity.playbackState = 0;
    }
  }

  /**
   * Sets looping on the player.
   */
  public void setLooping(boolean isChecked) {
    // Passes the loop flag straight to the player.
    bridge.player.setLooping(isChecked);
  }

  /**
   * Portrait with enhance on shows the card: the level buttons and their description once analysis
   * is ready, or the analysis progress before that. Portrait with enhance off keeps the container
   * and divider but hides the card. Landscape hides all three.
   */
  public final void updateEnhancePanelVisibility() {
    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    if (isPortrait) {
      if (enhanceEnabled) {
        enhanceContainer.setVisibility(View.VISIBLE);
        enhanceDivider.setVisibility(VISIBLE);
        enhanceCardView.setVisibility(VISIBLE);

        if (enhanceReady) {
          enhanceButtons.setVisibility(VISIBLE);
          analyzRecordingContainer.setVisibility(GONE);
          enhanceButtonDescriptionView.setVisibility(VISIBLE);
        } else {
          enhanceButtons.setVisibility(GONE);
          enhanceButtonDescriptionView.setVisibility(GONE);
          analyzRecordingContainer.setVisibility(VISIBLE);
        }
      } else {
        enhanceContainer.setVisibility(VISIBLE);
        enhanceDivider.setVisibility(VISIBLE);
        enhanceCardView.setVisibility(GONE);
      }
    } else {
      enhanceContainer.setVisibility(GONE);
      enhanceDivider.setVisibility(GONE);
      enhanceCardView.setVisibility(GONE);
    }
  }

  public final void updateEnhanceDescription() {
    // The link span opens the learn-more address from resources; when no app can handle it the
    // exception is only printed.
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        String url = getResources().getString(R.string.txt_forum_enhance_learn_more_link);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
          context.startActivity(intent, null);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(context.getColor(R.color.color_app_branded));
      }
    };

    // A transparent highlight stops the tapped link from being tinted.
    enhanceDescriptionView.setHighlightColor(Color.TRANSPARENT);
    String learnMore = getResources().getString(R.string.txt_enhance_description_learn_more);
    // The span starts at the first occurrence of the learn-more text and stops one character
    // before the end, leaving the trailing space outside it. For description "Hi" and link text
    // "More", the string is "Hi More " (length 8), so the span covers indexes 3 to 7, exactly
    // "More".
    String fullStr = getResources().getString(R.string.txt_enhance_description) + " " + learnMore + " ";
    int startIndex = fullStr.indexOf(learnMore);
    enhanceDescriptionText = new SpannableString(fullStr);
    enhanceDescriptionText.setSpan(clickableSpan, startIndex, fullStr.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    enhanceDescriptionText.setSpan(new UnderlineSpan(), startIndex, fullStr.length() - 1, 0);
    enhanceDescriptionView.setText(enhanceDescriptionText);
    enhanceDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public final void updateSwitchTint() {
    // Only the mirror switch is tinted here; `applyTheme` tints the enhance switch itself.
    mirrorSwitch.setThumbTintList(getContext().getResources().getColorStateList(R.color.switch_color_state_list, null));
    mirrorSwitch.setTrackTintList(getContext().getResources().getColorStateList(R.color.switch_track_color_state_list, null));
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only the mirror switch is handled: its new state is saved, applied to the fade view and kept
    // in `fadeMirror`, and the switch is re-tinted.
    if (buttonView.getId() == R.id.sc_mirror) {
      androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SWITCH_STATUS, isChecked).apply();
      fadeInOut.setFadeMirrorMode(isChecked);
      fadeMirror = isChecked;
      updateSwitchTint();
    }
  }

  @Override
  public void onClick(View v) {
    // Every click handled here first closes the context menu, including clicks on the marker
    // container, which reach the no-op default case.
    hideContextMenu();

    switch (v.getId()) {
      case R.id.sc_mirror: {
        // A switch toggles before its click listener runs, so this is already the new state. If it
        // is now on and a fade drag is pending, nothing is recorded and the pending flag stays
        // set.
        boolean enabled = mirrorSwitch.isChecked();
        if (enabled && fadeMirrorPending) break;
        // Update the fadeMirror indicator.
        enabled = !enabled;

        if (!isUpdating) {
          StateRecord data = new StateRecord(5);
          data.enabled = enabled;
          recordEdit(7, data);
        }
        fadeMirrorPending = false;
        break;
      }
      case R.id.sc_enhance: {
        // For a file named `a.m4a` the cached result is `a.m4a.enhance` inside the enhance
        // directory.
        String outputFileName = fileName + ".enhance";
        String path = enhancePath + File.separator + outputFileName;
        // Toggle the state.
        enhanceEnabled = !enhanceEnabled;
        if (enhanceEnabled) {
          bridge.player.setEnhancerMode(enhanceMode);
          enhanceBypassed = false;

          // An existing cache is opened directly. If it is of an older version or fails to read,
          // it is deleted and analysis restarts, but only when the delete succeeds. With no cache,
          // analysis starts at once.
          if (new File(path).exists()) {
            try {
              bridge.player.openFile(path);
              enhanceReady = true;
            } catch (EnhanceController.InvalidEnhanceVersionException ie) {
              // File is out of date. Delete and resubmit.
              if (new File(path).delete()) {
                startEnhance(path);
              }
            } catch (IOException e) {
              e.printStackTrace();
              if (new File(path).delete()) {
                startEnhance(path);
              }
            }
          } else {
            startEnhance(path);
          }
        } else {
          // Switching off sets the enhancer to OFF, clears the progress bar and reloads the
          // player's source.
          bridge.player.setEnhancerMode(AudioEnhancerPlugin.AudioEnhancerMode.OFF);
          // Reset UI to defaults.
          analyzeProgressBar.setProgress(0);
          enhanceBypassed = true;
          bridge.player.reloadSource();
        }

        // Runs after either branch so the panel matches the new switch state.
        updateEnhancePanelVisibility();
        break;
      }
      case R.id.imageButtonAddMarker:
      case R.id.imageButtonAddMarkerLand: {
        ((MarkerDispatcher) markerModel).onMarkerAdded(null, playHead.getPlayHeadPosition());
        if (enhanceEnabled) {
          bridge.player.seekTo(playHead.getPlayHeadPosition());
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The first locale of the new configuration is compared with the stored one; the default
    // locale and resources are updated only when it differs.
    Locale newLocale = newConfig.getLocales().get(0);
    if (!locale.equals(newLocale)) {
      locale = newLocale;
      Locale.setDefault(locale);
      resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    }
    super.onConfigurationChanged(newConfig);

    // Every visible string is set again so it follows a locale change; the tabs are looked up by
    // the positions given in `onFinishInflate`.
    TabLayout.Tab trimTab = tabLayout.getTabAt(0);
    if (trimTab != null) {
      trimTab.setText(context.getString(R.string.txt_edit_trim_action));
    }

    TabLayout.Tab splitTab = tabLayout.getTabAt(1);
    if (splitTab != null) {
      splitTab.setText(context.getString(R.string.txt_edit_split_action));
    }

    fadeTitle.setText(context.getString(R.string.txt_edit_fade_label));
    mirrorText.setText(context.getString(R.string.txt_edit_fade_mirror_label));
    markersTitle.setText(context.getString(R.string.txt_edit_marker_list_header_label));
    enhanceTitleView.setText(context.getString(R.string.txt_enhance_title));
    enhanceLightButton.setText(context.getString(R.string.txt_enhance_light));
    enhanceMediumButton.setText(context.getString(R.string.txt_enhance_medium));
    enhanceHeavyButton.setText(context.getString(R.string.txt_enhance_high));

    updateEnhanceDescription();

    // Update toolbar menu text after locale change.
    String saveTitle = context.getResources()
        .getString(R.string.txt_save_action);
    toolbar.getMenu()
        .findItem(R.id.action_save)
        .setTitle(saveTitle);

    EditToolbar toolbarController = actionBarController;
    toolbarController.toolbar.getMenu().findItem(R.id.action_save)
        .setTitle(toolbarController.context.getResources().getString(R.string.txt_save_action));
    toolbarController.toolbar.getMenu().findItem(R.id.action_saveAndReplace)
        .setTitle(toolbarController.context.getResources().getString(R.string.txt_edit_menu_save_replace_original));
    toolbarController.toolbar.getMenu().findItem(R.id.action_saveAsNew)
        .setTitle(toolbarController.context.getResources().getString(R.string.txt_edit_menu_save_new_file));
    toolbarController.toolbar.getMenu().findItem(R.id.action_saveAsNewFormat)
        .setTitle(toolbarController.context.getResources().getString(R.string.txt_edit_menu_save_new_format));
    // Open format and save dialogs are dismissed and shown again so they are rebuilt with the new
    // strings.
    Dialog formatDialog = toolbarController.formatDialog;
    if (formatDialog != null && formatDialog.isShowing()) {
      toolbarController.formatDialog.dismiss();
      toolbarController.showFormatDialog();
    }
    Dialog saveDialog = toolbarController.saveDialog;
    if (saveDialog != null && saveDialog.isShowing()) {
      toolbarController.saveDialog.dismiss();
      toolbarController.showSaveDialog();
    }

    // Marker layout and enhance panel follow the new orientation.
    updateLayoutVisibility(newConfig.orientation);
    updateEnhancePanelVisibility();

    // In landscape the fade mirror row becomes INVISIBLE and keeps its space, whereas
    // `onFinishInflate` uses GONE for the same case.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      fadeMirrorContainer.setVisibility(VISIBLE);
    } else {
      fadeMirrorContainer.setVisibility(INVISIBLE);
    }
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // The loop panel and toolbar controller are created before the lookups, and the three enhance
    // buttons must be found before `updateEnhanceModeButtons` reads them.
    loopPanel = new PlaybackControls(this);
    toolbar = findViewById(R.id.toolbar);
    actionBarController = new EditToolbar(context, this, toolbar);
    appBarLayout = findViewById(R.id.appBarLayout);
    editContainer = findViewById(R.id.container);
    mirrorSwitch = findViewById(R.id.sc_mirror);
    enhanceSwitch = findViewById(R.id.sc_enhance);
    addMarkerButton = findViewById(R.id.imageButtonAddMarker);
    addMarkerLandButton = findViewById(R.id.imageButtonAddMarkerLand);
    waveform = findViewById(R.id.markedWaveform);
    playHead = findViewById(R.id.playHeadView);
    playDuration = findViewById(R.id.playTimeStampLabel);
    timeStamp = findViewById(R.id.timeStampLabel);
    contextMenu = findViewById(R.id.contextMenuView);
    fadeInOut = findViewById(R.id.fadeInOutView);
    fadeTimeStamp = findViewById(R.id.fadeTimeStampLabelView);
    selectedArea = findViewById(R.id.selectedAreaView);
    markerContainer = findViewById(R.id.markerContainer);
    fadeMirrorContainer = findViewById(R.id.FadeMirrorContainer);
    enhanceContainer = findViewById(R.id.EnhanceContainer);
    enhanceButtons = findViewById(R.id.enhanceButtons);
    analyzRecordingContainer = findViewById(R.id.analyzRecordingContainer);
    enhanceCardView = findViewById(R.id.card_view_enhance);
    markerViewContainer = findViewById(R.id.markerViewContainer);
    tabLayout = findViewById(R.id.tabs);
    fadeTitle = findViewById(R.id.FadeTitle);
    mirrorText = findViewById(R.id.txt_mirror);
    analyzRecordingView = findViewById(R.id.analyzRecording);
    enhanceTitleView = findViewById(R.id.enhanceTitle);
    enhanceDescriptionView = findViewById(R.id.enhanceDescription);
    enhanceButtonDescriptionView = findViewById(R.id.enhanceButtonDescription);
    enhanceDivider = findViewById(R.id.enhanceDivider);
    analyzeProgressBar = findViewById(R.id.progressBarAnalyze);
    enhanceLightButton = findViewById(R.id.enhance_light);
    enhanceLightButton.setOnClickListener(new LightEnhanceClickListener(this));
    enhanceMediumButton = findViewById(R.id.enhance_medium);
    enhanceMediumButton.setOnClickListener(new MediumEnhanceClickListener(this));
    enhanceHeavyButton = findViewById(R.id.enhance_heavy);
    enhanceHeavyButton.setOnClickListener(new HeavyEnhanceClickListener(this));
    updateEnhanceModeButtons();
    updateEnhanceDescription();
    updateEnhancePanelVisibility();
    markersTitle = findViewById(R.id.textViewMarkersTitle);
    // The add buttons, both switches and the marker container share this view's click handler; the
    // mirror switch also reports checked changes here.
    addMarkerButton.setOnClickListener(this);
    mirrorSwitch.setOnClickListener(this);
    mirrorSwitch.setOnCheckedChangeListener(this);
    enhanceSwitch.setOnClickListener(this);
    addMarkerLandButton.setOnClickListener(this);
    markersList = findViewById(R.id.rvMarkersList);
    dummyView = findViewById(R.id.dummyView);
    markerContainer.setOnClickListener(this);
    playHead.setPlayHeadListener(playHeadListener);
    fadeInOut.setFadeListener(fadeListener);
    waveform.setWaveformListener(waveformListener);
    selectedArea.setSelectedAreaListener(selectedAreaListener);

    // Trim is added first and split second, giving them positions 0 and 1, which the tab listener
    // and `onConfigurationChanged` rely on.
    tabLayout.addTab(tabLayout.newTab()
        .setText(context.getString(R.string.txt_edit_trim_action)));
    tabLayout.addTab(tabLayout.newTab()
        .setText(context.getString(R.string.txt_edit_split_action)));
    tabLayout.addOnTabSelectedListener(tabSelectedListener);

    // A loading dialog is shown at once and cannot be cancelled by back or outside touches;
    // `setMipMap` dismisses it when the waveform data arrives.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(R.layout.dialog_loading);
    loadingDialog = builder.show();
    loadingDialog.setCancelable(false);
    loadingDialog.setCanceledOnTouchOutside(false);
    locale = Locale.getDefault();
    resources = context.getResources();
    fadeMirror = PreferenceHelper.getPreferences(context)
        .getBoolean(KEY_SWITCH_STATUS, false);
    // The checked-change listener is already attached, so restoring a saved true state also runs
    // `onCheckedChanged` and applies mirror mode to the fade view.
    mirrorSwitch.setChecked(fadeMirror);

    Configuration config = getResources().getConfiguration();
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      fadeMirrorContainer.setVisibility(GONE);
    }

    // The enhance directory is created if missing. A failure is only logged, and `enhancePath` is
    // still set.
    File file = new File(context.getFilesDir(), "enhance");
    enhancePath = file.getAbsolutePath();
    try {
      if (!file.exists() && !file.mkdirs()) {
        throw new IOException("Cannot create enhance directory " + enhancePath);
      }
    } catch (IOException | SecurityException ie) {
      Log.e("EditUiView", "enhancePath: error " + ie.getMessage());
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Sets `isTablet` and applies colours across toolbar, loop controls, markers, add buttons, time
   * label and enhance views. State-dependent parts (repeat button, undo item, add buttons) take
   * their look from their current state. Needs `activity` for the status bar, and the views found
   * in `onFinishInflate`.
   */
  public final void applyTheme() {
    isTablet = MediaStoreUtils.isTablet(getContext());
    int toolbarBar = getContext().getColor(R.color.color_tool_bar_bg);
    int backgroundColor = getContext().getColor(R.color.color_motiv_app_bg);
    int statusBar = getContext().getColor(R.color.color_status_bar_bg);
    int primaryText = getContext().getColor(R.color.color_text_primary);
    int accentColor = getContext().getColor(R.color.color_app_branded);

    markersTitle.setTextColor(primaryText);
    fadeTitle.setTextColor(primaryText);
    mirrorText.setTextColor(getContext().getColor(R.color.color_text_secondary));
    tabLayout.setSelectedTabIndicatorColor(accentColor);
    tabLayout.setTabTextColors(accentColor, accentColor);
    setBackgroundColor(backgroundColor);
    appBarLayout.setBackgroundColor(toolbarBar);
    markersList.setBackgroundColor(backgroundColor);
    dummyView.setBackgroundColor(getContext().getColor(R.color.color_tool_bar_bg));
    toolbar.setBackgroundColor(toolbarBar);
    activity.getWindow()
        .setStatusBarColor(statusBar);

    PlaybackControls controls = loopPanel;
    controls.controlsLayout.setBackgroundColor(controls.context.getColor(R.color.color_card_background_color));
    controls.durationText.setTextColor(primaryText);
    controls.playButton.setColorFilter(accentColor);
    controls.resetButton.setColorFilter(accentColor);
    if (controls.repeatButton.isSelected()) {
      controls.repeatButton.setImageDrawable(controls.context.getDrawable(R.drawable.ic_loop_select));
      controls.repeatButton.setColorFilter(controls.context.getColor(R.color.color_transparent));
    } else {
      controls.repeatButton.setImageDrawable(controls.context.getDrawable(R.drawable.ic_loop));
      controls.repeatButton.setColorFilter(accentColor);
    }

    EditToolbar toolbarController = actionBarController;
    toolbarController.toolbar.getNavigationIcon().setTint(accentColor);
    toolbarController.toolbar.setTitleTextColor(toolbarController.context.getColor(R.color.color_text_primary));
    ((TextView) toolbarController.saveActionView).setTextColor(accentColor);
    if (toolbarController.undoItem.isEnabled()) {
      toolbarController.undoItem.getIcon().setTint(accentColor);
    } else {
      toolbarController.undoItem.getIcon()
          .setTint(toolbarController.context.getColor(R.color.color_app_non_selected));
    }

    SelectedAreaView area = selectedArea;
    (area.mStrokePaint = area.createPaint(accentColor)).setStrokeWidth(8.0F);
    highlightMarker(selectedMarkerIndex);

    if (addMarkerButton.isEnabled()) {
      addMarkerButton.setColorFilter(accentColor);
      addMarkerButton.setAlpha(1.0f);
    } else {
      addMarkerButton.setColorFilter(primaryText);
      addMarkerButton.setAlpha(0.5f);
    }
    if (addMarkerLandButton.isEnabled()) {
      addMarkerLandButton.setColorFilter(accentColor);
      addMarkerLandButton.setAlpha(1.0f);
    } else {
      addMarkerLandButton.setColorFilter(primaryText);
      addMarkerLandButton.setAlpha(0.5f);
    }

    timeStamp.initPaints(accentColor, context.getColor(R.color.color_black));
    timeStamp.textPaint.setTextAlign(Paint.Align.CENTER);

    updateSwitchTint();

    if (enhanceTitleView != null) {
      enhanceTitleView.setTextColor(context.getColor(R.color.color_text_primary));
    }

    if (enhanceDescriptionView != null) {
      enhanceDescriptionView.setTextColor(context.getColor(R.color.color_text_secondary));
    }

    if (enhanceDescriptionText != null) {
      updateEnhanceDescription();
    }

    if (enhanceLightButton != null) {
      enhanceLightButton.setTextColor(resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
      enhanceLightButton.setBackground(resources.getDrawable(R.drawable.enhance_button_left_round_selector, null));
    }

    if (enhanceMediumButton != null) {
      enhanceMediumButton.setTextColor(resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
      enhanceMediumButton.setBackground(resources.getDrawable(R.drawable.enhance_btn_color_selector, null));
    }

    if (enhanceHeavyButton != null) {
      enhanceHeavyButton.setTextColor(resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
      enhanceHeavyButton.setBackground(resources.getDrawable(R.drawable.enhance_button_right_round_selector, null));
    }

    if (enhanceCardView != null) {
      enhanceCardView.setCardBackgroundColor(context.getColor(R.color.color_card_background_color));
    }

    if (enhanceDivider != null) {
      enhanceDivider.setBackgroundColor(context.getColor(R.color.color_enhance_container_divider_bg));
    }

    if (enhanceSwitch != null) {
      enhanceSwitch.setThumbTintList(getContext().getResources().getColorStateList(R.color.switch_color_state_list, null));
      enhanceSwitch.setTrackTintList(getContext().getResources().getColorStateList(R.color.switch_track_color_state_list, null));
    }

    if (analyzeProgressBar != null) {
      analyzeProgressBar.setProgressDrawable(resources.getDrawable(R.drawable.custom_round_corner_progress_bar, null));
    }

    if (analyzRecordingView != null) {
      analyzRecordingView.setTextColor(context.getColor(R.color.color_text_secondary));
    }

    if (enhanceButtonDescriptionView != null) {
      enhanceButtonDescriptionView.setTextColor(context.getColor(R.color.color_text_secondary));
    }
  }

  public final void showPlayDuration() {
    playDuration.setVisibility(View.VISIBLE);
  }

  /**
   * Saves the index and name for a later retry, then builds a non-cancellable rename dialog
   * prefilled with the current name, fully selected. The keyboard is forced open. Confirm goes
   * through `NameConfirmListener` with the marker index, and cancel through `InputDismissListener`
   * with the original name.
   */
  public void showRenameDialog(int markerIndex, String markerName) {
    renameMarkerIndex = markerIndex;
    renameMarkerName = markerName;
    Context context = getContext();
    DialogFactory.RenameCallback callback = markerNameListener;
    DialogFactory.FileAction action = DialogFactory.FileAction.RENAME;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View view = LayoutInflater.from(context).inflate(R.layout.rename_dialog, null);
    builder.setView(view);
    builder.setCancelable(false);
    AlertDialog dialog = builder.create();
    TextView titleView = view.findViewById(R.id.textTitle);
    TextView messageView = view.findViewById(R.id.textMessage);
    EditText nameText = view.findViewById(R.id.editTextName);
    Button positiveButton = view.findViewById(R.id.buttonPositive);
    Button negativeButton = view.findViewById(R.id.buttonNegative);
    titleView.setText(context.getString(R.string.txt_edit_marker_rename_title));
    messageView.setText(context.getString(R.string.txt_edit_marker_rename_message));
    positiveButton.setText(context.getString(R.string.txt_rename_action));
    negativeButton.setText(context.getString(R.string.txt_cancel_action));
    nameText.setText(markerName);
    nameText.setSelectAllOnFocus(true);
    nameText.requestFocus();
    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    positiveButton.setOnClickListener(new NameConfirmListener(nameText, inputManager, dialog, callback, action, markerIndex));
    negativeButton.setOnClickListener(new InputDismissListener(inputManager, dialog, callback, markerName));
    dialog.show();
  }

  public final void startEnhance(String path) {
    // The polling thread starts before setTitle starts the analysis, so progress is watched
    // from 0 on a 0 to 100 scale. An IOException is only printed, and the poller is already
    // running.
    analyzeProgressBar.setMax(100);
    analysisProgress = 0;
    // The poller gets this view and runs on its own thread, separate from the UI thread.
    Thread t = new Thread(new ProgressPollTask(this));
    t.start();
    try {
      bridge.player.setTitle(path);
    } catch (IOException ie) {
      ie.printStackTrace();
    }
  }

  /**
   * Given to the play head in `onFinishInflate`.
   */
  public PlayHeadView.PlayHeadListener playHeadListener = new PlayHeadHandler();
  /**
   * While an edge moves, the time label and fade boundary follow it. Scroll offsets go to the
   * waveform, whose listener then scrolls every overlay.
   */
  public SelectedAreaView.SelectionListener selectedAreaListener = new SelectionHandler() {
    @Override
    public void setSelectedAreaBoundUpdate(float x, float time, boolean left, boolean commit) {
      hideContextMenu();
      // The label gets the time both as truncated text and as milliseconds.
      timeStamp.setDurationText((int) time);
      timeStamp.setTimeMillis((long) time);
      fadeInOut.setBoundary(x, left, commit);
      timeStamp.setVisibility(VISIBLE);
    }

    @Override
    public void setOffset(float scrollDis) {
      waveform.scrollWaveform(scrollDis);
    }
  };
  /**
   * Keeps the play head, markers, labels, selection and fade views at the waveform's scroll
   * offset.
   */
  public MarkedWaveform.WaveformListener waveformListener = new WaveformCallback() {
    @Override
    public void onWaveformScrolled(float scrollDis) {
      hideContextMenu();
      playHead.setScrollDis(scrollDis);
      for (int i = 0; i < markerViews.size(); i++) {
        markerViews.get(i).setScrollDis(scrollDis);
      }
      playDuration.setScrollDis(scrollDis);
      selectedArea.setScrollDis(scrollDis);
      fadeInOut.setScrollDis(scrollDis);
      fadeTimeStamp.setScrollDis(scrollDis);
      timeStamp.setScrollDis(scrollDis);
    }
  };

  /**
   * Theming runs as soon as the activity is set, so this has to follow `onFinishInflate`.
   * `isTablet` is set here, which `setUiMarkerRef` reads afterwards.
   */
  public void setActivity(HostActivity activity) {
    this.activity = activity;
    applyTheme();
  }

  public void setBridgeRef(EditController bridge) {
    this.bridge = bridge;
  }

  /**
   * Sorts the given list in place and shares that same list with the adapter. Then one marker view
   * is created per entry in the same order, so view index i matches list index i. It reads
   * `duration` and `mipMapLevel` from `setMipMap`.
   */
  public void setMarkers(List<Record> list) {
    Collections.sort(list, new CueComparator(1));
    MarkerListPresenter presenter = markerAdapter;
    for (Record record : list) {
      if (presenter.isDefaultMarkerName(record.label)) {
        // Everything from the first dot onward is removed, so "Marker 3.x" is stored as "Marker
        // 3".
        presenter.defaultLabels.add(record.label.replaceAll("\\..*", ""));
      }
    }
    MarkerListPresenter.MarkerAdapter adapter = presenter.adapter;
    adapter.markers = list;
    adapter.notifyDataSetChanged();
    timeStamp.setTimeline(duration, mipMapLevel);
    timeStamp.setVisibility(INVISIBLE);

    for (int i = 0; i < list.size(); i++) {
      Record m = list.get(i);
      addMarker(m.label, m.timestamp);
    }

    // The add buttons start enabled only if no marker lies within a second of position 0.
    if (isPositionAvailable(0L)) {
      enableAddButtons();
    } else {
      disableAddButtons();
    }

    // Gives each marker view its index after all of them are added.
    updateMarkerPositions();
  }

  public void setMipMap(Grid vals) {
    // The loading dialog from `onFinishInflate` is closed once data arrives.
    loadingDialog.dismiss();
    // On file load finish, UI update for the enhance button visibility.
    updateEnhancePanelVisibility();

    // The grid's height is the duration and its width the mipmap level, and both are fed to each
    // timeline view.
    long totalDuration = vals.height;
    duration = totalDuration;
    int level = mipMapLevel = vals.width;
    PlayHeadView head = playHead;
    head.duration = totalDuration;
    head.setTimeline(totalDuration, level);
    head.invalidate();
    playDuration.setTimeline(duration, mipMapLevel);

    // Set default values.
    SelectedAreaView area = selectedArea;
    long areaDuration = vals.height;
    area.setTimeline(areaDuration, vals.width);
    area.duration = areaDuration;
    // The selection starts at `minSpacing` and ends at 90% of the timeline width plus
    // `minSpacing`. With width 1000 and spacing 20, it spans 20 to 920, and that right edge is
    // also its maximum.
    float rightPosition = area.timelineWidth * 0.9F;
    float offset = area.minSpacing;
    area.mMaxRightX = area.mRightX = rightPosition + offset;
    area.mLeftX = offset;
    area.mPrevLeftTime = area.mLeftTime = area.getLeftTimeStamp();
    area.mPrevRightTime = area.mRightTime = area.getRightTimeStamp();
    area.invalidate();

    FadeInOutView fade = fadeInOut;
    long fadeDuration = vals.height;
    fade.setTimeline(fadeDuration, vals.width);
    // The fade handles may not pass the selection's right edge.
    fade.maxBound = area.mRightX;
    // Fades start 100 ms in from each end. For clips shorter than 200 ms every fade stamp and the
    // limit sit at the midpoint instead. The halving is integer division, so 151 ms gives 75.
    fade.leftTimeStamp = 100.0F;
    fade.leftStampBase = 100.0F;
    fade.rightStampBase = fade.rightTimeStamp = fadeDuration - 100L;
    if (fadeDuration < 200) {
      float half = fadeDuration / 2L;
      fade.limitStamp = half;
      fade.leftTimeStamp = half;
      fade.leftStampBase = half;
      fade.rightTimeStamp = half;
      fade.rightStampBase = half;
    }
    fade.invalidate();

    DurationMarkerView label = fadeTimeStamp;
    label.setTimeline(vals.height, vals.width);
    // The fade label starts at its bounds' left edge plus padding.
    fadeTimeStamp.xPosition = label.bounds.left + label.padding;
    waveform.setMipMap(vals);
    // The play time label hides a second later unless playback is running.
    handler.postDelayed(hidePlayDuration, 1000L);

    // The toolbar controller gets the duration too; the seek position is reset to the start.
    long toolbarDuration = actionBarController.duration = duration;
    lastSeekPosition = 0L;
    lastDuration = toolbarDuration;
  }

  public void setPlayHeadPosition(final long position) {
    // Runs on the UI thread, so the player may report from any thread. Each update also re-checks
    // whether a marker may be added at the new position.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        playHead.setPlayHeadPosition(position);
        playDuration.setPlayHeadPosition(position);
        showPlayDuration();

        if (isPositionAvailable(position)) {
          enableAddButtons();
        } else {
          disableAddButtons();
        }
      }
    });
  }

  public void setRepeat(boolean isChecked) {
    // The same flag goes to the fade view's repeat mode and to the player.
    fadeInOut.setRepeatMode(isChecked);
    bridge.player.setEnhanced(isChecked);
  }

  /**
   * Sets the file name shown in the toolbar.
   */
  public void setTitle(String name) {
    // Only the last path segment is kept in `fileName`, which also names the enhance cache file;
    // the toolbar controller gets both the full path and that name.
    fileName = new File(name).getName();
    EditToolbar toolbarController = actionBarController;
    String title = fileName;
    toolbarController.filePath = name;
    toolbarController.toolbar.setTitle(title);
    toolbarController.fileName = title;
  }

  /**
   * Sets the MarkerEvents reference.
   */
  public void setUiMarkerRef(MarkerEvents model) {
    markerModel = model;
    // The presenter reads `isTablet`, which `applyTheme` sets, and registers itself with the
    // dispatcher's listeners to follow marker events.
    MarkerListPresenter presenter = new MarkerListPresenter(this, isTablet);
    markerAdapter = presenter;
    presenter.markerEvents = model;
    ((MarkerDispatcher) model).listeners.add(presenter);
    // Update layout now in case we're in landscape orientation.
    updateLayoutVisibility(getResources().getConfiguration().orientation);
  }

  public final void updateEnhanceModeButtons() {
    // Exactly the button matching the current mode is selected, and with OFF none is. The mode
    // reaches the player only once `bridge` exists.
    enhanceLightButton.setSelected(enhanceMode == AudioEnhancerPlugin.AudioEnhancerMode.LIGHT);
    enhanceMediumButton.setSelected(enhanceMode == AudioEnhancerPlugin.AudioEnhancerMode.MEDIUM);
    enhanceHeavyButton.setSelected(enhanceMode == AudioEnhancerPlugin.AudioEnhancerMode.HEAVY);
    if (bridge != null) {
      bridge.player.setEnhancerMode(enhanceMode);
    }
  }

  public final void updateMarkerPositions() {
    for (int i = 0; i < markerViews.size(); i++) {
      // Each marker view is given its current list index.
      markerViews.get(i).setCurrentPosition(i);
    }
  }

  /**
   * Listener of the marker views, which reach this view through it.
   */
  public class MarkerHandler implements MarkerView.MarkerListener {
    /**
     * Reference to the enclosing view.
     */
    public final EditUiView editUiView = EditUiView.this;
  }

  /**
   * Listener of the play head, which reaches this view through it.
   */
  public class PlayHeadHandler implements PlayHeadView.PlayHeadListener {
    public final EditUiView editUiView = EditUiView.this;
  }

  /**
   * Listener of the context menu, which reaches this view through it.
   */
  public class ContextMenuHandler implements ContextMenuView.ContextMenuListener {
    public final EditUiView editUiView = EditUiView.this;
  }

  /**
   * Listener of the waveform, told of every scroll it makes.
   */
  public abstract class WaveformCallback implements MarkedWaveform.WaveformListener {
    public final EditUiView editUiView = EditUiView.this;

    public abstract void onWaveformScrolled(float scrollDis);
  }

  /**
   * Listener of the fade handles: a drag in progress, a side changed by the mirror mode, and a
   * finished drag with the stamps from before and after it.
   */
  public abstract class FadeEditListener implements FadeInOutView.FadeListener {
    public final EditUiView editUiView = EditUiView.this;

    public abstract void onFadeMoved(float x, float time);

    public abstract void onFadeEdgeChanged(long time, boolean left);

    public abstract void onFadeChanged(boolean enabled, long leftTime, long rightTime,
                                       long lastFadeInPosition, long lastFadeOutPosition, boolean isFadeIn);
  }

  /**
   * Listener of the selected area. A finished drag is recorded for undo (type 4 for the start, 5
   * for the end, holding the time from before the drag), the fade handles follow its bounds, and
   * a long press on an edge opens the context menu that moves that edge to the track's end.
   */
  public abstract class SelectionHandler implements SelectedAreaView.SelectionListener {
    public final EditUiView editUiView = EditUiView.this;

    @Override
    public void changeTime(boolean moved, long prevStart, long prevEnd, long lastStart, long lastEnd,
                           boolean lefTouched) {
      if (moved) {
        // A finished move is recorded with the time the touched edge had before the drag, so undo
        // can put it back.
        if (!isUpdating) {
          StateRecord data = new StateRecord(1);
          data.update(-1, lefTouched ? prevStart : prevEnd, 0L, null);
          recordEdit(lefTouched ? 4 : 5, data);
        }
        // As with the fades, the player only hears of the selection while enhance is on.
        if (enhanceEnabled) {
          // The selected range reaches the player only while enhance is on.
          bridge.player.setSelectedRange(lastStart, lastEnd);
        }
      }
      // The time label hides a second later whether or not the edge moved.
      handler.postDelayed(hideTimeStamp, 1000L);
    }

    @Override
    public void setStampText(String text) {
      // The selection's duration text is shown in the loop panel.
      loopPanel.durationText.setText(text);
    }

    @Override
    public void setBound(float left, float right) {
      // The fade handles live between the selection's bounds, and the mirror mode meets in their
      // middle.
      fadeInOut.minBound = left;
      fadeInOut.maxBound = right;
      // For bounds 100 and 500 the mirror limit is x = 300, converted to a timestamp by the fade
      // view.
      fadeInOut.limitX = (left + right) / 2;
      fadeInOut.limitStamp = fadeInOut.xToTime(fadeInOut.limitX);
    }

    @Override
    public void disableEdgeDetector() {
      // A long press opens the menu, so the rest of the gesture drags no edge.
      selectedArea.mLeftHandTouched = false;
      selectedArea.mRightHandTouched = false;
    }

    @Override
    public float getLeftCircleScreenPosition() {
      return fadeInOut.getLeftCircleScreenPosition();
    }

    @Override
    public float getRightCircleScreenPosition() {
      return fadeInOut.getRightCircleScreenPosition();
    }

    @Override
    public void timeStampVisibility(float x) {
      // A tap shows the time under it for one second.
      hideContextMenu();
      // The tap's screen x plus the current scroll, minus the leading spacing, gives the timeline
      // pixel. For example, 200 + 300 - 20 = 480 pixels, which is then converted to milliseconds.
      float time = selectedArea.pixelsToMs(x + selectedArea.getScrollX() - selectedArea.minSpacing);
      timeStamp.setDurationText((int) time);
      timeStamp.setTimeMillis((long) time);
      timeStamp.setVisibility(VISIBLE);
      // Removing the pending hide first restarts the one-second timer on each tap.
      handler.removeCallbacks(hideTimeStamp);
      handler.postDelayed(hideTimeStamp, 1000L);
    }

    @Override
    public void setContextMenu(boolean isLeft, float x, int timelineWidth) {
      hideContextMenu();
      // The menu is reset with the current duration, level and timeline width each time it opens.
      // Type 1 with the start label is used for the left edge, and type 2 with the end label for
      // the right.
      contextMenu.initMarkerPosition(duration, mipMapLevel, timelineWidth);
      contextMenu.setContextMenuListener(contextMenuListener);
      contextMenu.setType(isLeft ? 1 : 2);
      contextMenu.setText(getResources().getString(isLeft ? R.string.txt_edit_start_marker_name
          : R.string.txt_edit_end_marker_name));
      contextMenu.setVisibility(VISIBLE);
      contextMenuVisible = true;
      contextMenu.updatePosition(x);
    }
  }
}
