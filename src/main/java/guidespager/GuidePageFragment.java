/*
 * Builds one guide page whose title and text travel in the fragment's arguments bundle, so they
 * come back when the system recreates the fragment; onCreateView inflates the page layout and
 * fills both text views from those arguments.
 */
package guidespager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.zenrenix.taxophone.R;

/** One guide page: its title and text. */
public class GuidePageFragment extends Fragment {
    /**
     * Keys of the arguments bundle: newInstance writes them and onCreateView reads them.
     */
    private static final String TITLE = "title";
    private static final String TEXT = "text";

    public static GuidePageFragment newInstance(String title, String text) {
        GuidePageFragment page = new GuidePageFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TEXT, text);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False, because the fragment manager attaches the returned view to the container itself.
        View page = inflater.inflate(R.layout.layout_guide_page, container, false);
        ((TextView) page.findViewById(R.id.guide_title)).setText(requireArguments().getString(TITLE));
        ((TextView) page.findViewById(R.id.guide_text)).setText(requireArguments().getString(TEXT));
        return page;
    }
}
