/*
 * Before each draw, checks whether a floating action button's rotation has changed. If it has, the
 * new value is stored in m and r() is called on the button's implementation.
 */
package app.ui.fab;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FloatingActionButtonImpl fabImpl;

    public FabPreDrawListener(FloatingActionButtonImpl fab_impl) {
        this.fabImpl = fab_impl;
    }

    @Override
    public boolean onPreDraw() {
        FloatingActionButtonImpl fab_impl = this.fabImpl;
        float new_rotation = fab_impl.s.getRotation();
        // Only react when the button's rotation changed since the last frame.
        if (fab_impl.m != new_rotation) {
            fab_impl.m = new_rotation;
            fab_impl.r();
            return true;
        }
        // Returns true in both cases, so the pending draw always goes ahead.
        return true;
    }
}
