package mvp;

/**
 * What the screens' hosts call on any presenter: they hand it its view, drive it through their
 * lifecycle and release it at their end.
 */
public interface BasePresenter<V> {
    void attachView(V view);

    void detachView();

    void start();

    void loadData();

    void onPause();

    void pause();

    void resume();

    void release();
}
