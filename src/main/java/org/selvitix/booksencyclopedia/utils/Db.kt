/*
 * Stores the catalog and the reading state in one SQLite database. The items table holds each book
 * with its current part, favourite flag and last viewed time, and the bookmarks table holds saved
 * places that point to an item. The first time the database is opened, the tables are created and
 * the catalog is loaded from the assets. Every call then goes through the db getter and runs
 * synchronously on the calling thread.
 */
package org.selvitix.booksencyclopedia.utils

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.selvitix.booksencyclopedia.App
import org.selvitix.booksencyclopedia.model.Bookmark
import org.selvitix.booksencyclopedia.model.Item

object Db {
    private class OpenHelper(val context: Context) : SQLiteOpenHelper(context, "books.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, title TEXT NOT NULL, pages INTEGER NOT NULL, " +
                    "page INTEGER NOT NULL DEFAULT 0, fav INTEGER NOT NULL DEFAULT 0, viewed_at INTEGER)")
            db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, " +
                    "page INTEGER NOT NULL, progress INTEGER NOT NULL, height INTEGER NOT NULL)")
            // The catalog ships in the assets, a book a line: id, title and number of parts, tab-separated.
            context.assets.open("catalog.tsv").bufferedReader().forEachLine {
                // Each line, including a trailing empty one, must have three tab-separated fields;
                // fewer throws IndexOutOfBoundsException and a non-numeric id or pages throws
                // NumberFormatException, either of which ends onCreate.
                val (id, title, pages) = it.split('\t')
                // Only id, title and pages are inserted; the column defaults start page and fav at
                // 0 and viewed_at at NULL.
                db.execSQL("INSERT INTO items (id, title, pages) VALUES (?, ?, ?)", arrayOf(id.toInt(), title, pages.toInt()))
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var helper: OpenHelper? = null

    // The helper follows App.getContext(), so an application created anew gets its own.
    private val db: SQLiteDatabase
        /**
         * Synchronized because ContentLoader reads Db from background threads while
         * BookmarksActivity reads it on the main thread, so two threads must not both build a
         * helper.
         */
        @Synchronized get() {
            val context = App.getContext()
            // The cached helper is reused only for the identical Context object (===); any other
            // Context replaces it with a new helper, e.g. when each test gets a fresh Application.
            return (helper?.takeIf { it.context === context } ?: OpenHelper(context).also { helper = it }).writableDatabase
        }

    /**
     * The id must exist: with no row, moveToFirst returns false and the getInt calls throw.
     */
    fun getItem(id: Int): Item = db.rawQuery("SELECT id, title, page, pages FROM items WHERE id = ?", arrayOf(id.toString())).use {
        it.moveToFirst()
        Item(it.getInt(0), it.getString(1), it.getInt(2), it.getInt(3))
    }

    fun setPage(id: Int, page: Int) = db.execSQL("UPDATE items SET page = ? WHERE id = ?", arrayOf(page, id))

    /**
     * Stores wall-clock milliseconds; a book never opened keeps NULL here.
     */
    fun addViewedBook(id: Int) = db.execSQL("UPDATE items SET viewed_at = ? WHERE id = ?", arrayOf(System.currentTimeMillis(), id))

    /**
     * setFav writes only 0 or 1, so 1L is the only true value; longForQuery throws when no row has
     * this id.
     */
    fun isFav(id: Int): Boolean = DatabaseUtils.longForQuery(db, "SELECT fav FROM items WHERE id = ?", arrayOf(id.toString())) == 1L

    fun setFav(id: Int, fav: Boolean) = db.execSQL("UPDATE items SET fav = ? WHERE id = ?", arrayOf(if (fav) 1 else 0, id))

    /**
     * The part comes from item.page, so the caller's item must carry the part being shown; the
     * bookmark's id comes from AUTOINCREMENT.
     */
    fun addBookmark(item: Item, progress: Int, height: Int) =
        db.execSQL("INSERT INTO bookmarks (item_id, page, progress, height) VALUES (?, ?, ?, ?)", arrayOf(item.id, item.page, progress, height))

    /**
     * first() throws NoSuchElementException when no bookmark has this id.
     */
    fun getBookmark(id: Int): Bookmark = bookmarks("id", id).first()

    fun getBookmarks(itemId: Int): List<Bookmark> = bookmarks("item_id", itemId)

    /**
     * column is spliced into the SQL text, so only the two fixed names passed above reach it,
     * while value is bound; ORDER BY id gives oldest first, since AUTOINCREMENT ids only grow.
     */
    private fun bookmarks(column: String, value: Int): List<Bookmark> =
        db.rawQuery("SELECT id, item_id, page, progress, height FROM bookmarks WHERE $column = ? ORDER BY id", arrayOf(value.toString())).use { c: Cursor ->
            generateSequence { if (c.moveToNext()) Bookmark(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)) else null }.toList()
        }
}
