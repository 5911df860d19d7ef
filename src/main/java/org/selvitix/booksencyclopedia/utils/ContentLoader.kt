package org.selvitix.booksencyclopedia.utils

import android.content.Context
import java.io.File
import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.selvitix.booksencyclopedia.App
import org.selvitix.booksencyclopedia.R
import org.selvitix.booksencyclopedia.model.Item

/**
 * A book's parts are downloaded from the content server (<server>/<id>/<part>.html) and kept in the app's files.
 * The work runs off the main thread; the callbacks come on the main thread.
 */
object ContentLoader {
    // Page 0 (not yet opened) gives part 1.
    private fun part(id: Int, page: Int) = File(App.getContext().filesDir, "books/$id/${maxOf(page, 1)}.html")

    // The server's address: the "content_server" preference, else the string resource.
    private fun server(): String {
        val context = App.getContext()
        return context.getSharedPreferences(Helper.PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString("content_server", null) ?: context.getString(R.string.content_server)
    }

    fun bookExists(id: Int, onResult: (Boolean) -> Unit) {
        doAsync {
            val exists = (1..Db.getItem(id).pages).all { part(id, it).exists() }
            uiThread { onResult(exists) }
        }
    }

    fun downloadBook(item: Item, onDone: () -> Unit, onError: (String) -> Unit) {
        doAsync {
            try {
                // Every part is fetched before any is stored, so a failure leaves no whole book behind.
                val server = server()
                val parts = (1..item.pages).map { URL("$server${item.id}/$it.html").readText() }
                parts.forEachIndexed { i, html -> part(item.id, i + 1).apply { parentFile!!.mkdirs() }.writeText(html) }
                uiThread { onDone() }
            } catch (e: Exception) {
                uiThread { onError(App.getContext().getString(R.string.error_download)) }
            }
        }
    }

    fun getPage(id: Int, page: Int, onResult: (String) -> Unit) {
        doAsync {
            val html = part(id, page).readText()
            uiThread { onResult(html) }
        }
    }

    fun setPage(id: Int, page: Int) = Db.setPage(id, page)
}
