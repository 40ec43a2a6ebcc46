/*
 * Feeds a view pager with guide pages: getItem asks the loader for a fresh fragment at each
 * position, and getCount returns the count fixed at construction, so the loader must accept every
 * position from 0 to pagesCount - 1.
 */
package guidespager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import guides.GuidesMvpView;

/** The guide pages, each made by the loader when the pager needs it. */
public class GuidesPagerAdapter extends FragmentStatePagerAdapter {
    private final GuidesMvpView.PageLoader loader;
    private final int pagesCount;

    public GuidesPagerAdapter(GuidesMvpView.PageLoader loader, FragmentManager fragmentManager, int pagesCount) {
        // Only the page on screen is resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.loader = loader;
        this.pagesCount = pagesCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return loader.loadPage(position);
    }

    @Override
    public int getCount() {
        return pagesCount;
    }
}
