package com.allevia.quran.reciters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the reciters. The fav button adds one to the favourites or takes it out, and tapping a row
 * hands the reciter's ServerName back to the caller.
 */
open class FragmentTabsReciters : Fragment() {

    protected lateinit var repository: RecitersRepository
    private lateinit var adapter: AdapterListReciters

    protected open fun reciters(): List<AuthorClass> = repository.loadReciters()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        repository = RecitersRepository(requireContext())
        adapter = AdapterListReciters(requireActivity(), emptyList(), null)
        adapter.setOnItemClickListener(object : AdapterListReciters.OnItemClickListener {
            override fun onItemClick(view: View, obj: AuthorClass?, position: Int, kind: Int) {
                if (kind == 1) {
                    repository.toggleFavourite(obj!!.ServerName)
                    refresh()
                } else {
                    requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("ServerName", obj!!.ServerName))
                    requireActivity().finish()
                }
            }
        })
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        return list
    }

    // Fills the list. Each tab is resumed when it is selected, so it shows a change made in the other.
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        adapter.updateItems(reciters())
        adapter.updateFavList(repository.loadFavourites())
    }

    companion object {
        fun newInstance() = FragmentTabsReciters()
    }
}
