package ru.zenrenix.taxophone.api.zenrenix;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.IOException;

import errors.WrongAuthException;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The Retrofit client of {@link TaxophoneApiService}. The server's address is the preference
 * {@link #SERVER_URL}, else the string resource server_url; each call takes its full URL from
 * {@link #url(String)}, the address followed by the method's name.
 */
public final class TaxophoneApi {
    public static final String SERVER_URL = "server_url";
    static final String PREFS = "settings";

    private static TaxophoneApiService service;
    private static String serviceUrl;

    private TaxophoneApi() {
    }

    public static String serverUrl() {
        Context context = TaxophoneApplication.instance();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SERVER_URL, context.getString(R.string.server_url));
    }

    public static String url(String method) {
        return serverUrl() + method;
    }

    public static synchronized TaxophoneApiService service() {
        String base = serverUrl();
        if (service == null || !base.equals(serviceUrl)) {
            service = new Retrofit.Builder().baseUrl(base)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(TaxophoneApiService.class);
            serviceUrl = base;
        }
        return service;
    }

    /** Runs the call on the io scheduler; the answer's "data" on the main thread, or ApiException. */
    public static Single<JsonObject> data(Call<JsonObject> call) {
        return Single.fromCallable(() -> execute(call)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Runs the call on the calling thread: the answer's "data", or ApiException. */
    public static JsonObject execute(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        JsonObject body = response.body();
        if (body == null) throw new ApiException(response.code(), response.message());
        int code = body.get("code").getAsInt();
        if (code == WrongAuthException.CODE) throw new WrongAuthException(body.get("descr").getAsString());
        if (code != 0) throw new ApiException(code, body.get("descr").getAsString());
        return body.getAsJsonObject("data");
    }

    /** The server answered with an error code (or an HTTP error without a body). */
    public static class ApiException extends IOException {
        public final int code;

        public ApiException(int code, String message) {
            super(code + " " + message);
            this.code = code;
        }
    }
}
