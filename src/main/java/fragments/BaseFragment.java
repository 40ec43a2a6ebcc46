package fragments;

import androidx.fragment.app.Fragment;

/** The app's fragments' base: a support fragment, shown by the chain's fragment host. */
public class BaseFragment extends Fragment {
}
