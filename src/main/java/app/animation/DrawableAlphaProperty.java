/*
 * Wraps a drawable's integer alpha, 0 to 255 in the Drawable API, as a property so an animator can
 * drive it. Get and set go straight to the drawable.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.util.Property;

import java.util.WeakHashMap;

/**
 * A property object for animating the alpha of a drawable
 *
 */
public class DrawableAlphaProperty extends Property<Drawable, Integer> {
  public static final Property<Drawable, Integer> DRAWABLE_ALPHA = new DrawableAlphaProperty();

  public DrawableAlphaProperty() {
    super(Integer.class, "drawableAlphaCompat");
    new WeakHashMap<Drawable, Integer>();
  }

  @Override
  public Integer get(Drawable object) {
    return object.getAlpha();
  }

  @Override
  public void set(Drawable object, Integer value) {
    // A null value fails when it is unboxed.
    object.setAlpha(value);
  }

}
