/*
 * Formats each SectionHeader's date with one shared French SimpleDateFormat as weekday, day, month
 * and year, then puts it in the row's title view.
 */
package fr.evlevel.android.compagnon.utils

import android.view.View
import android.widget.TextView

import fr.evlevel.android.compagnon.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows a SectionHeader as its day, e.g. "Lundi 03 juin 2024" (in French, as the rows).
 */
class SectionHeaderPresenter : Presenter<SectionHeader>() {

    private val dateFormat = SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH)

    override fun getViewLayout(item: SectionHeader): Int = R.layout.cell_list_section_header

    override fun bind(itemView: View, item: SectionHeader) {
        val text = dateFormat.format(Date(item.date))
        // French weekday names come out lowercase, so replaceFirstChar turns "lundi" into "Lundi".
        itemView.findViewById<TextView>(R.id.title).text =
            text.replaceFirstChar { it.titlecase(Locale.FRENCH) }
    }
}
