/*
 * Sharing-screen view contract: an image with a click callback, four text lines, a share handler,
 * a dialog and a loading state, each taking its own callback.
 */
package sharing;

import android.widget.ImageView;

import kotlin.jvm.functions.Function0;

import base.ActionCallback;

import kotlin.Unit;

public interface SharingView {

  void setImage(ImageView view, ActionCallback callback);

  void setFirstLineValue(String info);

  void setSecondLineValue(String info);

  void setThirdLineValue(String info);

  void setFourLineValue(String info);

  void setShareClickHandler(Function0<Unit> callback);

  void showDialog(String description, Function0<Unit> callback);

  void setLoading(boolean force, Function0<Unit> callback);
}
