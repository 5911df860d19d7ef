/*
 * Names the shared preferences file that the other classes open, and opens the app's channel page
 * through whatever app handles an ACTION_VIEW link.
 */
package org.selvitix.booksencyclopedia.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

object Helper {
    const val PREFERENCES_NAME = "prefs"

    fun goToTelegram(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
    }
}
