package org.selvitix.booksencyclopedia.model

/** A saved place in a book: its part, the scroll position (progress) and the content height it was taken at. */
data class Bookmark(val id: Int, val itemId: Int, val page: Int, val progress: Int, val height: Int)
