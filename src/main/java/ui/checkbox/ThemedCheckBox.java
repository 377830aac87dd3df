/*
 * A check box whose button tint comes either from a layout attribute or from a Material tint built
 * from the theme's activated, surface and on-surface colors. The constructor wraps the context in
 * a theme overlay, then reads attribute 0 as an explicit tint and attribute 1 as the Material
 * colors flag. On attach, the Material tint is applied only if no tint is set yet. It is built on
 * first use and then reused.
 */
package ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.galrera.motiv.R;

import analytics2.AmplitudeConverter;
import analytics2.DeviceConnectionFactory;

import app.theme.ThemeOverlayUtils;

import styles.ThemeAttributes;

import resources.ColorResources;

public class ThemedCheckBox extends AppCompatCheckBox
{

	/**
	 * ColorStateList uses the first row that matches, and each row lines up with the same index in
	 * the colors array below: enabled and checked, enabled and unchecked, disabled and checked,
	 * disabled and unchecked.
	 */
	public static final int[][] CHECK_STATES = new int[][] {
			new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
			new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
			};

	public boolean useMaterialThemeColors;
	public ColorStateList tintList;

	public ThemedCheckBox(Context context, AttributeSet attrs)
	{
		super(ThemeOverlayUtils.createThemeContext(context, attrs,
				R.attr.checkboxStyle,
				R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
				attrs, R.attr.checkboxStyle);
		
		Context themedContext = this.getContext();
		TypedArray attributes = ThemeAttributes.obtainStyledAttributes(themedContext, attrs,
				DeviceConnectionFactory.CHECKBOX_ATTRS,
				R.attr.checkboxStyle,
				R.style.Widget_MaterialComponents_CompoundButton_CheckBox);

		// Indexes 0 and 1 are positions in DeviceConnectionFactory.CHECKBOX_ATTRS.
		if (attributes.hasValue(0))
			this.setButtonTintList(ColorResources.getColorStateList(themedContext, attributes, 0));
		
		this.useMaterialThemeColors = attributes.getBoolean(1, false);
		// The TypedArray must not be read after recycle, so both values are taken first.
		attributes.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		// The list is built once and then reused on later calls.
		if (this.tintList == null) {
			int[][] states = CHECK_STATES;
			int[] colors = new int[states.length];
			int colorControlActivated = AmplitudeConverter.getThemeColor(this, R.attr.colorControlActivated);
			int colorSurface = AmplitudeConverter.getThemeColor(this, R.attr.colorSurface);
			int colorOnSurface = AmplitudeConverter.getThemeColor(this, R.attr.colorOnSurface);
			// Each entry layers a theme color with colorSurface at a factor: 1.0 for enabled and
			// checked, 0.54 for enabled and unchecked, 0.38 for both disabled rows.
			int layeredColor = AmplitudeConverter.layerColors(colorSurface, colorControlActivated, (float) 1.0);
			colors[0] = layeredColor;
			layeredColor = AmplitudeConverter.layerColors(colorSurface, colorOnSurface, (float) 0.54);
			colors[1] = layeredColor;
			layeredColor = AmplitudeConverter.layerColors(colorSurface, colorOnSurface, (float) 0.38);
			colors[2] = layeredColor;
			layeredColor = AmplitudeConverter.layerColors(colorSurface, colorOnSurface, (float) 0.38);
			colors[3] = layeredColor;
			this.tintList = new ColorStateList(states, colors);
		}
		return this.tintList;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// An explicit tint, from the constructor or from a caller, is kept; the Material tint
		// fills in only when none is set.
		if (this.useMaterialThemeColors && this.getButtonTintList() == null)
		{
			this.setUseMaterialThemeColors(true);
		}

	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors)
	{
		this.useMaterialThemeColors = useMaterialThemeColors;
		if (useMaterialThemeColors)
		{
			this.setButtonTintList(this.getMaterialThemeColorsTintList());
		} else
		{
			// Passing false clears any button tint, including one set from attribute 0.
			this.setButtonTintList(null);
		}
	}
}
