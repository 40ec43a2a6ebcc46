// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which Maven Central
// does not serve: asks for runtime permissions through a headless fragment and emits the answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * requestEach emits the permissions already granted at once and asks for the rest through one
 * headless RequestFragment, found or added under TAG. Its onRequestPermissionsResult pushes each
 * answer into a subject and completes it once all the asked permissions are counted. request
 * reduces these answers to whether all were granted.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** One Permission per name, in the order asked. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            List<Permission> granted = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(new Permission(p, true, false));
                } else {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) return Observable.fromIterable(granted);
            return Observable.fromIterable(granted).concatWith(fragment().request(missing));
        }).subscribeOn(AndroidSchedulers.mainThread()); // the fragment is the activity's: asked on its thread
    }

    /** true when every one of the permissions is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(p -> p.granted).toObservable();
    }

    private RequestFragment fragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RequestFragment f = (RequestFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new RequestFragment();
            fm.beginTransaction().add(f, TAG).commitNow();
        }
        return f;
    }

    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 42;
        private PublishSubject<Permission> results;
        private int pending;

        Observable<Permission> request(List<String> permissions) {
            results = PublishSubject.create();
            pending = permissions.size();
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
            return results;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || results == null) return;
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results.onNext(new Permission(permissions[i], granted,
                        !granted && shouldShowRequestPermissionRationale(permissions[i])));
                pending--;
            }
            if (pending <= 0) results.onComplete();
        }
    }
}
