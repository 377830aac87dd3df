/*
 * FloatingActionButtonImpl subclass built on the view's own elevation and StateListAnimator. j
 * builds one elevation animator per view state and installs it on s, and c reads the elevation
 * back. d picks padding from the shadow delegate's owning view's j flag and q(). Several hooks are
 * left empty.
 */
package app.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

import shadow.ShadowDelegate;

import java.util.ArrayList;

public class LollipopFabImpl extends FloatingActionButtonImpl {

    public LollipopFabImpl(FloatingActionButton view, ShadowDelegate shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    @Override
    public float c() {
        return this.s.getElevation();
    }

    @Override
    public void d(Rect out_rect) {
        // If the owning view's j flag is set, the base padding is used. Otherwise q() being true
        // gives no padding.
        if (((FloatingActionButton.ShadowDelegateImpl) this.t).this$0.j) {
            super.d(out_rect);
        } else if (q()) {
            out_rect.set(0, 0, 0, 0);
        } else {
            // Sets the negative half of the size on every side. For example, size 56 gives -28,
            // and size 57 also gives -28 because integer division truncates toward zero.
            int p = (0 - this.s.getSizeDimension()) / 2;
            out_rect.set(p, p, p, p);
        }
    }

    @Override
    public void g() {
    }

    @Override
    public void h() {
        s();
        throw null;
    }

    @Override
    public void i(int[] color) {
    }

    @Override
    public void j(float rest_elevation, float hovered_focused_elevation, float pressed_elevation) {
        StateListAnimator animator = new StateListAnimator();
        // StateListAnimator uses the first state spec the view matches. y is therefore tested
        // first and gets the pressed elevation, while z, A and B share the hovered/focused value.
        animator.addState(FloatingActionButtonImpl.y, createElevationAnimator(rest_elevation, pressed_elevation));
        animator.addState(FloatingActionButtonImpl.z, createElevationAnimator(rest_elevation, hovered_focused_elevation));
        animator.addState(FloatingActionButtonImpl.A, createElevationAnimator(rest_elevation, hovered_focused_elevation));
        animator.addState(FloatingActionButtonImpl.B, createElevationAnimator(rest_elevation, hovered_focused_elevation));
        // For C, elevation is set to the rest value at once, and then translationZ falls to 0 over
        // 100 ms, one after the other.
        AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(this.s, "elevation", rest_elevation).setDuration(0L));
        animators.add(ObjectAnimator.ofFloat(this.s, View.TRANSLATION_Z, 0.0f).setDuration(100L));
        set.playSequentially((Animator[]) animators.toArray(new Animator[0]));
        set.setInterpolator(FloatingActionButtonImpl.x);
        animator.addState(FloatingActionButtonImpl.C, set);
        // D gets zero elevation and zero translationZ.
        animator.addState(FloatingActionButtonImpl.D, createElevationAnimator(0.0f, 0.0f));
        this.s.setStateListAnimator(animator);
        if (o()) {
            s();
            throw null;
        }
    }

    @Override
    public boolean o() {
        return ((FloatingActionButton.ShadowDelegateImpl) this.t).this$0.j || !q();
    }

    @Override
    public void n(ColorStateList colors) {
    }

    @Override
    public void r() {
    }

    /**
     * Elevation jumps to the first value while translationZ animates to the second over 100 ms,
     * both at once. For example, (6, 12) sets elevation 6 and raises translationZ to 12.
     */
    public final Animator createElevationAnimator(float elevation, float z_index) {
        AnimatorSet animator_set = new AnimatorSet();
        animator_set.play(ObjectAnimator.ofFloat(this.s, "elevation", elevation).setDuration(0L)).with(ObjectAnimator.ofFloat(this.s, View.TRANSLATION_Z, z_index).setDuration(100L));
        animator_set.setInterpolator(FloatingActionButtonImpl.x);
        return animator_set;
    }
}
