/*
 * Reads theme attributes once at construction: whether elevation overlays are enabled (false if
 * unset), the overlay and surface colors (0 if unset), and the display density. The fields are
 * final, so a theme change needs a new instance.
 */
package elevation;

import android.content.Context;

import com.galrera.motiv.R;

import analytics2.AmplitudeConverter;

import theme.AttributeResolver;

public class ElevationOverlayConfig {
    public final boolean elevationEnabled;
    public final int overlayColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        this.elevationEnabled = AttributeResolver.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = AmplitudeConverter.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = AmplitudeConverter.resolveColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
