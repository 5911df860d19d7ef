/*
 * Shows a dialog whose number picker spans a book's parts, and hands the confirmed part to a
 * listener. The caller must call setOnPickListener and setPages before the dialog is shown,
 * because onCreateDialog reads listener, current and total only when it builds the dialog.
 * Cancelling calls nothing.
 */
package org.selvitix.booksencyclopedia.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.NumberPicker

import org.selvitix.booksencyclopedia.R

/** Asks for a part from 1 to total, starting at the current one; confirming calls pagePicked with it. */
class PagePicker : DialogFragment() {
    interface PagePickerListener {
        fun pagePicked(page: Int)
    }

    private var listener: PagePickerListener? = null
    private var current = 1
    private var total = 1

    fun setOnPickListener(listener: PagePickerListener) {
        this.listener = listener
    }

    fun setPages(current: Int, total: Int) {
        this.current = current
        this.total = total
    }

    /**
     * Builds a new picker for each dialog. The OK handler reads picker.value when the button is
     * tapped, so the part passed on is whatever the reader scrolled to, not current.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val picker = NumberPicker(activity)
        picker.minValue = 1
        picker.maxValue = total
        picker.value = current
        return AlertDialog.Builder(activity)
            .setTitle(R.string.page_picker_title)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.pagePicked(picker.value) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
