package org.selvitix.booksencyclopedia

import android.content.Intent
import android.os.Looper
import android.view.View
import kotlinx.android.synthetic.main.activity_item.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start (see README): Robolectric hosts the app, and this does the host's part. It opens ItemActivity for the
 * book given by -Dbook=<id> as a caller would, waits until the part is shown and prints what the reader sees.
 * The plain test command doesn't run it (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
class ReadBookExample {
    @Test
    fun read() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ItemActivity::class.java)
            .putExtra("_id", System.getProperty("book", "1").toInt())
        val activity = Robolectric.buildActivity(ItemActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10000
        while (activity.progress_l.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        ShadowToast.getTextOfLatestToast()?.let { error(it) }
        println(activity.title)
        println(activity.page_tv.text)
        println(shadowOf(activity.webView).lastLoadData.data.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
    }
}
