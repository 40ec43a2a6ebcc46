/*
 * Swaps a fragment into a container with a fade animation, either applied at once without history
 * or pushed onto the back stack and executed immediately.
 */
package ru.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentHostActivity extends SoftKeyboardActivity {
    protected void replaceFragment(int containerResId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(ru.zenrenix.taxophone.R.anim.fragment_opacity_transition_animation_enter,
                ru.zenrenix.taxophone.R.anim.fragment_opacity_transition_animation_exit);
        transaction.replace(containerResId, fragment);

        // commitNow cannot be combined with addToBackStack; the back-stack path falls back to
        // commitAllowingStateLoss when state is saved or commit throws, then runs
        // executePendingTransactions.
        if (!addToBackStack) {
            transaction.commitNow();
        } else {
            transaction.addToBackStack(null);

            try {
                if (getSupportFragmentManager().isStateSaved()) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            } catch (IllegalStateException e) {
                transaction.commitAllowingStateLoss();
            }

            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
