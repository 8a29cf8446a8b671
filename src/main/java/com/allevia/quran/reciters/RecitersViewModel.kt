/*
 * Holds the reciters screen's state for the activity's lifetime, seeded once from the repository
 * with the saved tab index and the icon-copied flag.
 */
package com.allevia.quran.reciters

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class RecitersViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RecitersRepository(application)

    private val _tabIndex = MutableLiveData<Int>(repository.loadTabIndex())

    private val _iconCopied = MutableLiveData<Boolean>(repository.isIconCopied())

}
