/*
 * Overrides only the parent tab's list source, keeping reciters whose ServerName is stored as a
 * favourite, in full-list order.
 */
package com.allevia.quran.reciters

/**
 * The reciters tab narrowed to the favourites.
 */
class FragmentTabsFav : FragmentTabsReciters() {

    override fun reciters(): List<AuthorClass> {
        val favourites = repository.loadFavourites()
        return super.reciters().filter { it.ServerName in favourites }
    }

    companion object {
        fun newInstance() = FragmentTabsFav()
    }
}
