/*
 * Holds the theme style and the theme-dependent colors and images as static ints that screens read
 * directly. Until applyTheme runs, they keep day defaults. applyTheme picks the day or night
 * style, stores it for BaseActivity, and re-reads every value from a fresh theme built with that
 * style.
 */
package com.calnotix.callkit.theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.calnotix.callkit.R;

public class ThemeResources {

	public static int themeStyle = R.style.CallKitTheme_Day;
	/**
	 * This default is a resource id, while the three text colors and the divider below are raw
	 * ARGB values; after applyTheme, each field holds whatever resolveThemeAttr returned.
	 */
	public static int windowBackgroundColor = android.R.color.white;
	public static int itemText1Color = 0xFF838383;
	public static int itemText2Color = 0xFF303030;
	public static int itemText3Color = 0xFF303030;
	public static int dividerColor = 0xFFF5F5F5;

	public static int accountImage = R.drawable.callkit_account;
	public static int errorImage = R.drawable.callkit_error;
	public static int emptyImage = R.drawable.callkit_empty;

	public static int callOfflineImage = R.drawable.callkit_call_offline;
	public static int callBusyImage = R.drawable.callkit_call_busy;
	public static int callFreeImage = R.drawable.callkit_call_me;

	public static void applyTheme(Context context, boolean nightMode) {
		// The theme is built fresh from the context's resources, so the context's own theme is not
		// changed.
		Resources.Theme theme = context.getResources().newTheme();
		themeStyle = nightMode ? R.style.CallKitTheme_Night : R.style.CallKitTheme_Day;
		theme.applyStyle(themeStyle, true);
		// One TypedValue is reused for every lookup, and each resolve overwrites it.
		TypedValue typedValue = new TypedValue();

		windowBackgroundColor = resolveThemeAttr(theme, typedValue, android.R.attr.windowBackground);
		itemText1Color = resolveThemeAttr(theme, typedValue, R.attr.callkit_color_item_text1);
		itemText2Color = resolveThemeAttr(theme, typedValue, R.attr.callkit_color_item_text2);
		itemText3Color = resolveThemeAttr(theme, typedValue, R.attr.callkit_color_item_text3);
		dividerColor = resolveThemeAttr(theme, typedValue, R.attr.callkit_color_item_divider);

		accountImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_image_account);
		errorImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_error);
		emptyImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_empty);

		callFreeImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_btn_call_free);
		callBusyImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_btn_call_busy);
		callOfflineImage = resolveThemeAttr(theme, typedValue, R.attr.callkit_btn_call_offline);
	}

	// Returns the resource id of the attribute, or its raw data (e.g. a color) if it has none.
	public static int resolveThemeAttr(Resources.Theme theme, TypedValue outValue, int attrRes) {
		if (!theme.resolveAttribute(attrRes, outValue, true)) {
			// 0 signals an unresolved attribute, and applyTheme stores it unchanged.
			return 0;
		}
		return outValue.resourceId != 0 ? outValue.resourceId : outValue.data;
	}
}
