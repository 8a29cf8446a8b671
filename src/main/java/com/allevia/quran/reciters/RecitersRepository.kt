package com.allevia.quran.reciters

import android.content.Context

class RecitersRepository(private val context: Context) {
    /**
     * Reads the "prefs" file. A missing "tab_layout" key gives tab 0, and a missing
     * "_200_icon_copied" key gives false.
     */
    private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun loadTabIndex(): Int = prefs.getInt("tab_layout", 0)

    fun isIconCopied(): Boolean = prefs.getBoolean("_200_icon_copied", false)

    companion object

}
