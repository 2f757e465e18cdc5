/*
 * Context helpers for private preferences, screen brightness, screen and bar sizes, colours, fonts
 * and the stored profile. Preferences live in a file named after the package. setMaxBright writes
 * to that file through the BRIGHTNESS keys and setUserBright reads from it, so setMaxBright should
 * run first. Otherwise setUserBright restores the defaults 127 and 0.
 */
package no.midatix.bikbok.common.extensions

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.WindowManager
import no.midatix.bikbok.login.model.Profile
import no.midatix.memoryorm.Memory

fun <T> Context.readPreference(function: (SharedPreferences) -> T): T {
    val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
    return function(prefs)
}

/**
 * Edits are committed with apply(), so they are written asynchronously after the function returns.
 */
fun Context.editPreferences(function: (SharedPreferences.Editor) -> Unit) {
    val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
    prefs.edit().apply {
        function(this)
    }.apply()
}

/**
 * True below API 23, where there is no runtime grant. From API 23 it is true only when the app may
 * write system settings, which the brightness functions need.
 */
@TargetApi(Build.VERSION_CODES.M)
fun Context.canWriteSettings() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M

/**
 * Preference key for the level that setMaxBright saves and setUserBright restores; BRIGHTNESS_MODE
 * below is the matching key for the mode.
 */
internal var BRIGHTNESS = "screen_user_brightness"

internal var BRIGHTNESS_MODE = "screen_user_brightness_mode"

fun Context.setUserBright() {
    val brightness = readPreference { it.getInt(BRIGHTNESS,127) }
    val brightnessMode = readPreference { it.getInt(BRIGHTNESS_MODE,0) }
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode)
}

/**
 * Switches to manual mode so the fixed value takes effect, saves the earlier level and mode, then
 * sets the maximum of 255.
 */
fun Context.setMaxBright() {
    val brightnessMode: Int
    // If a setting can't be read, the exception ends the method silently.
    try {
        brightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        }
        editPreferences {
            it.putInt(BRIGHTNESS, Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS))
            it.putInt(BRIGHTNESS_MODE,brightnessMode)
        }
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
    } catch (e: Settings.SettingNotFoundException) {
    }
}

fun Context.getScreenSize(): Point {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val displaySize = Point()
    display.getSize(displaySize)
    return displaySize
}

fun Context.getToolbarSize(): Int {
    var toolbarSize = 0
    val tv = TypedValue()
    // The result stays 0 when the theme defines no action bar size.
    if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
        toolbarSize = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
    }
    return toolbarSize
}

fun Context.getColorCompat(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

fun Context.getTypeFaceFromAsset(assetName: String): Typeface{
    val typeface = Typeface.createFromAsset(assets, assetName)
    return typeface
}

fun Context.getStatusBarSize():Int{
    // getIdentifier returns 0 when the dimension is absent, and 0 is then returned.
    val resource = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resource > 0) resources.getDimensionPixelSize(resource)
    else 0
}

fun Context.getProfile(): Profile?{
    return Memory(this).fetchFirst(Profile::class.java)
}
