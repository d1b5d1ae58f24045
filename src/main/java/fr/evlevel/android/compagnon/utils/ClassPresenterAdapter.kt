package fr.evlevel.android.compagnon.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of mixed items: each item is shown by the presenter added for
 * its exact class. The list is the caller's own; after changing it, the caller notifies the
 * adapter.
 */
class ClassPresenterAdapter(private val items: List<Any>) : RecyclerView.Adapter<ClassPresenterAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val presenters = HashMap<Class<*>, Presenter<*>>()

    fun <T : Any> addPresenter(clazz: Class<T>, presenter: Presenter<T>) {
        presenters[clazz] = presenter
    }

    @Suppress("UNCHECKED_CAST")
    private fun presenterOf(item: Any): Presenter<Any> =
        presenters[item.javaClass] as? Presenter<Any>
            ?: throw IllegalStateException("No presenter for " + item.javaClass)

    override fun getItemCount(): Int = items.size

    // The view type is the row layout.
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return presenterOf(item).getViewLayout(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val presenter = presenterOf(item)
        presenter.bind(holder.itemView, item)
        val listener = presenter.onClickListener
        if (listener != null) {
            holder.itemView.setOnClickListener { listener(item, holder.itemView) }
        }
    }
}
