package fr.evlevel.android.compagnon.utils

import android.view.View

/**
 * Binds one class of items to row views, for a ClassPresenterAdapter.
 */
abstract class Presenter<T> {

    private var clickListener: ((T, View) -> Unit)? = null

    /**
     * Called with the item and its row view when the row is tapped; null for none.
     */
    val onClickListener: ((T, View) -> Unit)?
        get() = clickListener

    abstract fun getViewLayout(item: T): Int

    abstract fun bind(itemView: View, item: T)

    fun setOnClickListener(listener: ((T, View) -> Unit)?) {
        clickListener = listener
    }
}
