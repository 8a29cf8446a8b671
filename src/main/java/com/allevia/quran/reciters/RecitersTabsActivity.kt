/*
 * Hosts the reciters screen as two pager tabs, the full list and the favourites, after applying
 * the saved app language to the activity and application resources. onCreate restores the last
 * selected tab from the "default" SharedPreferences, builds the pager and binds the TabLayout to
 * it; going back stores the current tab before finishing. The order in onCreate matters: the
 * locale is set before the layout is inflated, sharedPreferences before anything reads it, and
 * selectedTabLayout before initComponent selects the tab. The RecitersViewModel is obtained last
 * and is scoped to this activity.
 */
package com.allevia.quran.reciters

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.allevia.quran.Tools
import com.allevia.quran.common.PreferenceUtil
import com.allevia.sudais.R
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class RecitersTabsActivity : AppCompatActivity() {

    private lateinit var viewModel: RecitersViewModel
    lateinit var viewPager: ViewPager
    lateinit var sharedPreferences: SharedPreferences
    private var selectedTabLayout = 0
    lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so the inflated layout takes its strings and layout
        // direction from the chosen language.
        refreshLocale(this, forceRTL = true)

        setContentView(R.layout.activity_all_reciters)

        // Android 8.0 (API 26) gets an unspecified orientation and every other version portrait;
        // any exception is swallowed so onCreate goes on.
        try {
            requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
        }

        Tools.setSystemBarColor(this)

        // Must be set before loadSavedPreferences and savePreferences run, because reading the
        // lateinit property earlier throws.
        sharedPreferences = getSharedPreferences("default", MODE_PRIVATE)

        loadSavedPreferences()
        initComponent()
        handleOnBackPressed()

        viewModel = ViewModelProvider(this).get(RecitersViewModel::class.java)
    }

    private fun initComponent() {
        val icBack: ImageView = findViewById(R.id.listening_back)
        viewPager = findViewById(R.id.view_pager)
        setupViewPager(viewPager)

        tabLayout = findViewById(R.id.tab_layout)
        // Takes the tab titles from the adapter's getPageTitle, so it must run after
        // setupViewPager has set the adapter.
        tabLayout.setupWithViewPager(viewPager)
        // A saved index with no matching tab, such as 5 when there are two tabs, makes getTabAt
        // return null, so nothing is selected and the first tab stays.
        tabLayout.getTabAt(selectedTabLayout)?.select()

        icBack.setOnClickListener {
            // onBackPressed goes through the dispatcher, so this button also reaches the callback
            // below and saves the tab.
            onBackPressed()
        }
    }


    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = SectionsPagerAdapter(supportFragmentManager)
        adapter.addFragment(FragmentTabsReciters.newInstance(), getString(R.string.Reciters))
        adapter.addFragment(FragmentTabsFav.newInstance(), getString(R.string.fav))
        viewPager.adapter = adapter
    }

    private fun loadSavedPreferences() {
        selectedTabLayout = sharedPreferences.getInt("tab_layout", 0)
    }

    fun savePreferences(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun handleOnBackPressed() {
        // Tied to this activity's lifecycle and enabled from the start, so it takes over from the
        // default back behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                savePreferences("tab_layout", tabLayout.selectedTabPosition)
                finish()
            }
        })
    }

    private fun refreshLocale(context: Context, forceRTL: Boolean) {
        val selectedLanguage = PreferenceUtil.getSelectedLanguage(this)
        val localeToSwitchTo = Locale(selectedLanguage)
        updateLocale(context, localeToSwitchTo)
        val applicationContext = context.applicationContext
        // Also updates the application context so that resources read through it match; this is
        // skipped when the context is already the application.
        if (context != applicationContext) updateLocale(
            applicationContext,
            localeToSwitchTo
        )
    }


    private fun updateLocale(context: Context, locale: Locale) {
        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = locale
        // Derives left-to-right or right-to-left from the locale; for example, Arabic gives
        // right-to-left.
        configuration.setLayoutDirection(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    companion object


    /**
     * Keeps fragments and titles in two parallel lists filled in the order addFragment is called,
     * so index n of one matches index n of the other; only the visible fragment is resumed.
     */
    internal class SectionsPagerAdapter(manager: FragmentManager) :
        FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val fragmentTitleList: MutableList<String> = ArrayList()
        /**
         * Returns the instance created in setupViewPager, not a new one for each call.
         */
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return fragmentTitleList[position]
        }
    }
}
