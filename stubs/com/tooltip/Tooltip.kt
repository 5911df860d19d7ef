// Small working replacement for the tooltip library (com.tooltip), which no registry here serves:
// a popup with the text beside its anchor, coloured by the style's android:colorBackground and android:textColor.
package com.tooltip

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Builder gathers the text, style, gravity and callbacks, and show() builds the Tooltip, whose
 * init colours a padded TextView from the style, wraps it in a PopupWindow and shows it at once
 * below the anchor, or above, left or right of it by gravity.
 */
class Tooltip private constructor(builder: Builder) {
    private val popup: PopupWindow

    init {
        val anchor = builder.anchor!!
        val text = TextView(anchor.context)
        val attrs = anchor.context.obtainStyledAttributes(builder.styleRes, intArrayOf(android.R.attr.colorBackground, android.R.attr.textColor))
        text.setBackgroundColor(attrs.getColor(0, Color.DKGRAY))
        text.setTextColor(attrs.getColor(1, Color.WHITE))
        attrs.recycle()
        text.setPadding(24, 16, 24, 16)
        text.text = builder.text
        popup = PopupWindow(text, -2, -2)
        popup.isOutsideTouchable = builder.cancelable
        popup.setOnDismissListener { builder.onDismiss?.invoke() }
        text.setOnClickListener {
            builder.onClick?.invoke(this)
            if (builder.dismissOnClick) popup.dismiss()
        }
        text.measure(0, 0)
        val (x, y) = when (builder.gravity) {
            Gravity.TOP -> 0 to -(anchor.height + text.measuredHeight)
            Gravity.START, Gravity.LEFT -> -text.measuredWidth to -anchor.height
            Gravity.END, Gravity.RIGHT -> anchor.width to -anchor.height
            else -> 0 to 0
        }
        popup.showAsDropDown(anchor, x, y)
    }

    class Builder(internal val anchor: View?, internal val styleRes: Int) {
        internal var dismissOnClick = false
        internal var cancelable = true
        internal var gravity = Gravity.BOTTOM
        internal var text: CharSequence = ""
        internal var onClick: ((Tooltip) -> Unit)? = null
        internal var onDismiss: (() -> Unit)? = null

        fun setDismissOnClick(dismiss: Boolean) = apply { dismissOnClick = dismiss }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setGravity(gravity: Int) = apply { this.gravity = gravity }
        fun setText(text: CharSequence) = apply { this.text = text }
        fun setOnClickListener(listener: (Tooltip) -> Unit) = apply { onClick = listener }
        fun setOnDismissListener(listener: () -> Unit) = apply { onDismiss = listener }
        fun show() = Tooltip(this)
    }
}
