package org.selvitix.booksencyclopedia.model

/** A book of the catalog; page is the current part (0 = not yet opened), pages how many parts it has. */
data class Item(val id: Int, val title: String, var page: Int, val pages: Int)
