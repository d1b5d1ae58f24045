package fr.evlevel.android.compagnon.utils

/**
 * A day header in a ClassPresenterAdapter list.
 *
 * @param date local midnight of the day, in milliseconds
 */
class SectionHeader(val date: Long)
