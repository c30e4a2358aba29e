package android.app.wallpaper;

/** Mends the test host: Robolectric's WallpaperManager shadow names this class, which android-all 15 lacks. */
public class WallpaperDescription {
}
