/*
 * Picks the Context a view is built with. If its attributes name a theme overlay that is not
 * already applied, the context is wrapped in a ThemedContextWrapper with that overlay and the
 * view's own theme is reapplied on top. Otherwise the context is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.galrera.motiv.R;

import themes.ThemedContextWrapper;

public class ThemeOverlayUtils {

  public static Context createThemeContext(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    TypedArray obtainStyledAttributes =
        context.obtainStyledAttributes(attrs, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
    // Index 0 matches THEME_OVERLAY_ATTRS. A value of 0 means no overlay, and the original context
    // is returned.
    int themeOverlayId = obtainStyledAttributes.getResourceId(0, 0);
    obtainStyledAttributes.recycle();

    boolean isAlreadyThemedContext =
        (context instanceof ThemedContextWrapper)
            && ((ThemedContextWrapper) context).themeResId == themeOverlayId;

    if (themeOverlayId != 0 && !isAlreadyThemedContext) {
      ThemedContextWrapper themedContext = new ThemedContextWrapper(context, themeOverlayId);

      TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
      int androidTheme = a.getResourceId(0, 0);
      int appTheme = a.getResourceId(1, 0);
      a.recycle();
      // The platform theme attribute wins over the app theme attribute when both are set.
      int themeToUse = androidTheme != 0 ? androidTheme : appTheme;
      if (themeToUse != 0) {
        // Applied with force set, so the view's own theme values override those of the overlay.
        themedContext.getTheme().applyStyle(themeToUse, true);
      }
      return themedContext;
    }
    return context;
  }

  // Platform and app theme attributes, in that order.
  public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
  public static final int[] THEME_OVERLAY_ATTRS = {R.attr.materialThemeOverlay};
}
