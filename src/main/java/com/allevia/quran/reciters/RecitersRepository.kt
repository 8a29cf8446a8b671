/*
 * Gives the reciters screens their data: the reciter catalogue from a bundled JSON asset, and the
 * saved tab index, the icon-copied flag and the favourites set from the "prefs" SharedPreferences
 * file. toggleFavourite reads the stored set, changes it and writes it back with apply, so the new
 * set is in memory at once and reaches disk later.
 */
package com.allevia.quran.reciters

import android.content.Context
import org.json.JSONArray

class RecitersRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun loadTabIndex(): Int = prefs.getInt("tab_layout", 0)

    fun isIconCopied(): Boolean = prefs.getBoolean("_200_icon_copied", false)

    /**
     * The reciters of assets/reciters.json, in its order.
     */
    fun loadReciters(): List<AuthorClass> {
        // Reads the whole asset into one string; a missing key makes getString throw a
        // JSONException, and an empty array gives an empty list.
        val json = JSONArray(context.assets.open("reciters.json").bufferedReader().use { it.readText() })
        return (0 until json.length()).map {
            val o = json.getJSONObject(it)
            AuthorClass(o.getString("ServerName"), o.getString("RealName"), o.getString("EnglishName"),
                o.getString("ImgUrl"), o.getString("iconPath"))
        }
    }

    /**
     * The ServerNames of the favourite reciters.
     */
    fun loadFavourites(): List<String> = prefs.getStringSet("favourites", emptySet())!!.toList()

    /**
     * Makes the reciter a favourite, or no longer one when it is.
     */
    fun toggleFavourite(serverName: String) {
        val favourites = loadFavourites().toSet()
        // Builds a new set instead of changing the stored one, e.g. {"a"} toggled with "a" becomes
        // {} and toggled with "b" becomes {"a","b"}.
        val changed = if (serverName in favourites) favourites - serverName else favourites + serverName
        prefs.edit().putStringSet("favourites", changed).apply()
    }

    companion object

}
