/*
 * Builds a full-size pager that lets the client pick a crew for the order. It has two pages: the
 * nearest crews, then a second page whose title comes from the customization. The titles and the
 * listener go to CrewPagerAdapter, while updateView and onContentCleared pass refresh and release
 * on to the adapter's fragments.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import crew.CrewFragment;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import settings.AppSettings;

/** The crews the client may choose for the order, paged by kind (CrewPagerAdapter). */
public class SelectCrewPagerView extends BaseView {

    public enum FragmentType {
        NEAREST,
        FAVORITE,
        FEATURED
    }

    private final CrewPagerAdapter adapter;

    public SelectCrewPagerView(Context context, FragmentManager fragmentManager, CrewFragment.Listener listener) {
        super(context);
        setBackgroundResource(R.color.menu_background);
        ViewPager pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        // The featured title wins over the favorite title, and the nearest title is the fallback;
        // for example, with featured off and favorites on, the second page is titled favorite.
        String second = context.getString(AppSettings.getInstance().isFeaturedEnabled() ? R.string.select_crew_pager_featured
                : AppSettings.getInstance().isFavoriteCrewsEnabled() ? R.string.select_crew_pager_favorite : R.string.select_crew_pager_nearest);
        adapter = new CrewPagerAdapter(fragmentManager, new String[]{context.getString(R.string.select_crew_pager_nearest), second}, listener, 2);
        pager.setAdapter(adapter);
        // Opens on the second page (index 1) rather than the nearest crews.
        pager.setCurrentItem(1);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateView() {
        adapter.refreshFragments();
    }

    @Override
    protected void onContentCleared() {
        adapter.releaseFragments();
    }
}
