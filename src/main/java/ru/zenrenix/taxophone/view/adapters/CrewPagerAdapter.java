/*
 * Supplies crew list pages to a ViewPager as CrewFragment instances, with pageCount pages titled
 * from the titles array. getItem creates each page's fragment once, with a type chosen by
 * fragmentTypeAt from AppSettings flags, and keeps it in a position-keyed map. The remaining
 * methods walk that map to read a list size or to refresh or release every fragment created so
 * far. All fragments share the one listener passed at construction.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crew.CrewFragment;

import settings.AppSettings;

import java.util.Collection;
import java.util.HashMap;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView.FragmentType;

public class CrewPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private final String[] titles;
    /**
     * Fragments already created, keyed by page position; entries stay in the map after
     * releaseFragments, so getItem keeps returning the same instances.
     */
    private final HashMap<Integer, CrewFragment> fragments = new HashMap<>();
    private final CrewFragment.Listener listener;
    private final int pageCount;

    public CrewPagerAdapter(FragmentManager fm, String[] titles, CrewFragment.Listener listener, int pageCount) {
        // Behaviour constant 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible
        // page's fragment is resumed.
        super(fm, 1);
        this.pageCount = pageCount;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array needs at least pageCount entries, or this throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewFragment fragment = fragments.get(position);
        // A cached fragment is returned even if AppSettings flags have changed since it was
        // created; the type is decided only on the first request for a position.
        if (fragment == null) {
            FragmentType type = fragmentTypeAt(position);
            fragment = CrewFragment.newInstance(type, listener);
            fragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * Position 0 gives NEAREST and position 2 gives FAVORITE. Position 1 gives FEATURED if featured is enabled, else
     * FAVORITE if favorites are enabled, else NEAREST. Any other position gives NEAREST.
     */
    public FragmentType fragmentTypeAt(int position) {
        FragmentType type = FragmentType.NEAREST;
        // Flags are read anew on each call. Example: featured off and favorites on gives FAVORITE
        // at position 1, so pages 1 and 2 both get FAVORITE.
        boolean isFeaturedEnabled = AppSettings.getInstance().isFeaturedEnabled();
        boolean isFavoritesEnabled = AppSettings.getInstance().isFavoriteCrewsEnabled();
        switch (position) {
            case 0:
                type = FragmentType.NEAREST;
                break;
            case 1:
                if (isFeaturedEnabled && isFavoritesEnabled || isFeaturedEnabled) {
                    type = FragmentType.FEATURED;
                } else if (isFavoritesEnabled) {
                    type = FragmentType.FAVORITE;
                }
                break;
            case 2:
                type = FragmentType.FAVORITE;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Returns the size of the first non-empty list met while iterating the HashMap, whose order
     * does not follow position, or 0 when no fragment exists or every list is empty.
     */
    public int getFirstListSize() {
        if (!fragments.isEmpty()) {
            Collection<CrewFragment> fragmentCollection = fragments.values();
            if (!fragmentCollection.isEmpty()) {
                for (CrewFragment fragment : fragmentCollection) {
                    if (fragment != null && fragment.getListSize() != 0) {
                        return fragment.getListSize();
                    }
                }
            }
        }
        return 0;
    }

    public void refreshFragments() {
        if (!fragments.isEmpty()) {
            Collection<CrewFragment> fragmentCollection = fragments.values();
            if (!fragmentCollection.isEmpty()) {
                for (CrewFragment fragment : fragmentCollection) {
                    if (fragment != null) {
                        fragment.refresh();
                    }
                }
            }
        }
    }

    public void releaseFragments() {
        if (!fragments.isEmpty()) {
            Collection<CrewFragment> fragmentCollection = fragments.values();
            if (!fragmentCollection.isEmpty()) {
                for (CrewFragment fragment : fragmentCollection) {
                    if (fragment != null) {
                        fragment.release();
                    }
                }
            }
        }
    }
}
