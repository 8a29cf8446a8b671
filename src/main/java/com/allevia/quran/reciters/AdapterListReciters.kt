/*
 * Shows the reciters in a RecyclerView, binding each AuthorClass's two names and image into a row
 * and giving the favourite button one of two backgrounds depending on whether the reciter's
 * ServerName is in favList. Taps on the row and on the favourite button both go to the one
 * registered OnItemClickListener, told apart by the kind argument. updateItems and updateFavList
 * swap in new lists and rebind every row, so a favourite icon only changes after the caller passes
 * the new favourites list back in.
 */
package com.allevia.quran.reciters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.allevia.quran.Tools
import com.allevia.sudais.R
import com.google.android.material.imageview.ShapeableImageView
import java.io.IOException

class AdapterListReciters(
    activity: FragmentActivity,
    private var items: List<AuthorClass>,
    private var favList: List<String>?,
) : RecyclerView.Adapter<AdapterListReciters.OriginalViewHolder>() {

    private val ctx: Context = activity

    /**
     * Stays null until setOnItemClickListener is called, and while it is null taps on rows and
     * buttons do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * The list passed in is kept as given, and the whole list is rebound with no diffing, which is
     * fine for short lists.
     */
    fun updateFavList(favList: List<String>) {
        this.favList=favList
        notifyDataSetChanged()
    }

    fun updateItems(items: List<AuthorClass>) {
        this.items=items
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        // kind: 0 = item row clicked, 1 = favourite button clicked
        fun onItemClick(view: View, obj: AuthorClass?, position: Int, kind:Int)
    }

    inner class OriginalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val image: ShapeableImageView = v.findViewById(R.id.quran_recites)
        val name: TextView = v.findViewById(R.id.txtRecitesName)
        val nameEnglish: TextView = v.findViewById(R.id.txtRecitesName_english)
        val fav: Button = v.findViewById(R.id.fav)
        val lytParent: View = v.findViewById(R.id.lyt_parent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OriginalViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_people_chat, parent, false)
        return OriginalViewHolder(v)
    }

    override fun onBindViewHolder(holder: OriginalViewHolder, position: Int) {
        val ac = items[position]
        // favList may be null, and comparing with true treats a null list as holding nothing, so
        // every row then shows fav2.
        if (favList?.contains(ac.ServerName) == true) {
            holder.fav.setBackgroundResource(R.drawable.fav3)
        } else {
            holder.fav.setBackgroundResource(R.drawable.fav2)
        }
        holder.name.text = ac.RealName
        holder.nameEnglish.text = ac.EnglishName
        Tools.displayImageRound(ctx, holder.image, ac.ImgUrl, ac.iconPath)
        // Holders are recycled, so both click listeners are set again on every bind, replacing the
        // ones from an earlier item; each captures this bind's ac and position.
        holder.lytParent.setOnClickListener {
            if (onItemClickListener != null)
                // Only an IOException thrown by the listener is caught and printed; any other
                // exception still propagates out of the click.
                try {
                    onItemClickListener!!.onItemClick(it, ac, position,0)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
        }
        holder.fav.setOnClickListener {
            if (onItemClickListener != null)
                try {
                    onItemClickListener!!.onItemClick(it, ac, position,1)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


}
