/*
 * Wraps a SwitchCompat from a layout and forwards checked state, enablement, pressed state, click
 * and change listeners, and thumb and track tints to it. Until target is set, only during the
 * superclass constructor, the overrides fall back to the superclass. The change listener is kept
 * in a field so that setCheckedSilently can detach it and put it back around a state change.
 */
package util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Stands for a switch of a layout: calls reach the wrapped switch, and setCheckedSilently moves it
 * without telling its change listener, so a value read from the device is not sent back.
 */
public class CustomSwitch extends SwitchCompat {
    public final SwitchCompat target;
    /**
     * This is the last listener given after construction, and it is the one setCheckedSilently
     * restores.
     */
    public CompoundButton.OnCheckedChangeListener listener;

    public CustomSwitch(Context context, SwitchCompat target) {
        super(context);
        this.target = target;
    }

    public void setCheckedSilently(boolean checked) {
        // The listener is removed before setChecked and restored after it, so the change sets the
        // state without running the listener.
        target.setOnCheckedChangeListener(null);
        target.setChecked(checked);
        target.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Called by the superclass constructor before target is set.
        if (target == null) {
            super.setOnCheckedChangeListener(listener);
            return;
        }
        // The listener is stored before it is passed on, so a later setCheckedSilently puts back
        // this one and not a null.
        this.listener = listener;
        target.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // This override has no target check, unlike the others, and goes straight to the wrapped
        // switch.
        target.setOnClickListener(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        if (target == null) {
            super.setChecked(checked);
            return;
        }
        target.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        // The superclass is used only while target is still null during construction. After that,
        // the state comes from the wrapped switch.
        return target == null ? super.isChecked() : target.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (target == null) {
            super.setEnabled(enabled);
            return;
        }
        target.setEnabled(enabled);
    }

    @Override
    public boolean isPressed() {
        return target == null ? super.isPressed() : target.isPressed();
    }

    @Override
    public void setThumbTintList(ColorStateList tint) {
        if (target == null) {
            super.setThumbTintList(tint);
            return;
        }
        target.setThumbTintList(tint);
    }

    @Override
    public void setTrackTintList(ColorStateList tint) {
        if (target == null) {
            super.setTrackTintList(tint);
            return;
        }
        target.setTrackTintList(tint);
    }
}
