package android.app.wallpaper;

/**
 * Absent from the SDK 35 framework jar, yet named by Robolectric's ShadowWallpaperManager: without it
 * WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
