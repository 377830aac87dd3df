/*
 * Animates one alpha value across the current children of a ViewGroup. The last value is kept in a
 * view tag, so reads return what was set.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.galrera.motiv.R;

/**
 * A property object for animating the alphas of all the children of a given ViewGroup.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
  public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

  public ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup object) {
    Float tag =  (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
    // With no tag set yet, the children are reported as fully opaque.
    return tag != null ? tag : 1f;
  }

  @Override
  public void set(ViewGroup object, Float value) {
    float alpha = value;
    object.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
    int count = object.getChildCount();
    // Only children present at this moment are updated; children added later keep their own alpha.
    for (int i = 0; i < count; i++) {
      object.getChildAt(i).setAlpha(alpha);
    }
  }
}
