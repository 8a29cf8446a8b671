/*
 * Robolectric tests drive the reciters tab screen through its view pager and tab layout. They
 * check which tab it opens on, that rows show reciter names and toggle favourites, that the
 * favourites tab shrinks when one is removed, that tapping a row finishes with a result, and that
 * a stored language sets locale and layout direction. Every test opens the screen through start(),
 * which idles the main looper so page fragments and their lists exist before rows are read.
 */
package com.allevia.quran.reciters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allevia.sudais.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecitersTabsActivityTest {
    /**
     * Built on the test application, so favourites seeded or read here are the ones the screen
     * shows, as the favourites test relies on.
     */
    private final RecitersRepository repository = new RecitersRepository(RuntimeEnvironment.getApplication());

    private static RecitersTabsActivity start() {
        // setup() runs the activity through its lifecycle to a visible state, and the idle
        // afterwards runs work posted during creation.
        RecitersTabsActivity activity = Robolectric.buildActivity(RecitersTabsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the selected tab. */
    private static RecyclerView list(RecitersTabsActivity activity) {
        // Idling first lets a tab change settle, so the current page's fragment has its view.
        idle();
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) activity.viewPager.getAdapter();
        // The cast assumes each page fragment's root view is the list itself.
        return (RecyclerView) pages.getItem(activity.viewPager.getCurrentItem()).getView();
    }

    private static View row(RecitersTabsActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so positions used
        // here must be on screen.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int favImage(View row) {
        // getCreatedFromResId reports which drawable resource the fav background came from,
        // letting tests compare it with fav2 or fav3.
        return shadowOf(row.findViewById(R.id.fav).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensOnTheTabSavedByBackOrTheBackIcon() {
        RecitersTabsActivity activity = start();
        assertEquals(0, activity.tabLayout.getSelectedTabPosition());
        activity.tabLayout.getTabAt(1).select();
        // Leaving by back after picking tab 1 must make the next start open on tab 1.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start();
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        activity.tabLayout.getTabAt(0).select();
        activity.findViewById(R.id.listening_back).performClick();
        assertTrue(activity.isFinishing());
        // The back icon must save the selected tab just as the back press does.
        assertEquals(0, start().tabLayout.getSelectedTabPosition());
    }

    @Test
    public void listsEveryReciterAndTheFavButtonTogglesIt() {
        RecitersTabsActivity activity = start();
        List<AuthorClass> reciters = repository.loadReciters();
        assertEquals(reciters.size(), list(activity).getAdapter().getItemCount());
        View row = row(activity, 1);
        assertEquals(reciters.get(1).getRealName(), ((TextView) row.findViewById(R.id.txtRecitesName)).getText());
        assertEquals(reciters.get(1).getEnglishName(), ((TextView) row.findViewById(R.id.txtRecitesName_english)).getText());
        // fav2 marks a reciter that is not a favourite, and fav3 one that is.
        assertEquals(R.drawable.fav2, favImage(row));

        row.findViewById(R.id.fav).performClick();
        // The row is fetched again because the click may rebind it.
        assertEquals(R.drawable.fav3, favImage(row(activity, 1)));
        // Favourites are stored by server name, not display name.
        assertEquals(Collections.singletonList(reciters.get(1).getServerName()), repository.loadFavourites());
        row(activity, 1).findViewById(R.id.fav).performClick();
        assertEquals(R.drawable.fav2, favImage(row(activity, 1)));
        assertEquals(0, repository.loadFavourites().size());
    }

    @Test
    public void favouritesTabListsOnlyTheFavouritesAndBothTabsAgree() {
        repository.toggleFavourite("afasy");
        repository.toggleFavourite("husary");
        RecitersTabsActivity activity = start();
        activity.tabLayout.getTabAt(1).select();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // afasy was toggled first, and it is the first row of the favourites tab.
        assertEquals("Mishary Rashid Alafasy", ((TextView) row(activity, 0).findViewById(R.id.txtRecitesName_english)).getText());

        row(activity, 0).findViewById(R.id.fav).performClick();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(Collections.singletonList("husary"), repository.loadFavourites());
        activity.tabLayout.getTabAt(0).select();
        // Unfavouriting on one tab must show on the other, assuming afasy sits at row 2 and husary
        // at row 3 of the full list.
        assertEquals(R.drawable.fav2, favImage(row(activity, 2)));
        assertEquals(R.drawable.fav3, favImage(row(activity, 3)));
    }

    @Test
    public void tappingAReciterReturnsItsServerName() {
        RecitersTabsActivity activity = start();
        row(activity, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen reciter's server name comes back under the "ServerName" extra.
        assertEquals(repository.loadReciters().get(0).getServerName(), shadowOf(activity).getResultIntent().getStringExtra("ServerName"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLanguageSetsLocaleAndDirection() {
        // The preference is written before start so it is in place when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("selected_language", "ar").apply();
        RecitersTabsActivity activity = start();
        assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
        // Arabic must also turn the layout right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }
}
