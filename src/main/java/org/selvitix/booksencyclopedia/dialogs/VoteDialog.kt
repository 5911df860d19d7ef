package org.selvitix.booksencyclopedia.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

import org.selvitix.booksencyclopedia.R
import org.selvitix.booksencyclopedia.utils.Helper

object VoteDialog {
    /**
     * Counts the reading screen's openings and, on every fifth until the reader chose to rate, asks for a rating
     * of the app on its store page. Returns whether it showed.
     */
    fun showInstance(activity: Activity): Boolean {
        val prefs = activity.getSharedPreferences(Helper.PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean("vote_rated", false)) return false
        val openings = prefs.getInt("vote_counter", 0) + 1
        prefs.edit().putInt("vote_counter", openings).apply()
        if (openings % 5 != 0) return false
        AlertDialog.Builder(activity)
            .setMessage(R.string.vote_message)
            .setPositiveButton(R.string.vote_rate) { _, _ ->
                prefs.edit().putBoolean("vote_rated", true).apply()
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            }
            .setNegativeButton(R.string.vote_later, null)
            .show()
        return true
    }
}
