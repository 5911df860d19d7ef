package org.selvitix.booksencyclopedia

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import org.selvitix.booksencyclopedia.utils.Db

/** Lists one book's bookmarks (extra "id"); a tap returns it to ItemActivity as "_id" and "bookmark_id". */
class BookmarksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)
        val id = intent.getIntExtra("id", 0)
        val bookmarks = Db.getBookmarks(id)
        val list = findViewById<ListView>(R.id.bookmarks_lv)!!
        list.emptyView = findViewById(R.id.empty_tv)
        // How far into the part: the scroll position over the content height, e.g. "часть 3, 40%".
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, bookmarks.map {
            "часть ${it.page}, ${if (it.height > 0) it.progress * 100 / it.height else 0}%"
        })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(ItemActivity.RESULT_GO_TO_BOOKMARK, Intent().putExtra("_id", id).putExtra("bookmark_id", bookmarks[position].id))
            finish()
        }
    }
}
