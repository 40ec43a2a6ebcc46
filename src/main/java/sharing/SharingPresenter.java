/*
 * Sharing-screen presenter contract: a StartMode share type, onStart and release for its
 * lifecycle, and messages sent to the attached Listener.
 */
package sharing;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

import mvp.BasePresenter;

import analytics.AddressSource;

public interface SharingPresenter extends BasePresenter<SharingView> {

  void setShareType(SharingActivity.StartMode shareType);

  void onStart();

  AddressSource getRouter();

  void attachListener(Listener listener);

  void release();

  interface Listener {
    void showMessage(String message);
  }
}
