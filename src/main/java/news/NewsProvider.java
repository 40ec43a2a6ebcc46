package news;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import company.Company;
import io.reactivex.Observable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/**
 * The company's news (the backend's getNews) and how many the client has not read: those newer
 * than the last one read, kept per company in the "news" preferences ("read_<company id>").
 */
public class NewsProvider {
    private static final long REFRESH_SECONDS = 60;
    private static final NewsProvider instance = new NewsProvider();

    private volatile List<Long> newsIds = new ArrayList<>();

    public static NewsProvider getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("news", Context.MODE_PRIVATE);
    }

    private static String currentCompanyId() {
        Company company = SessionManager.getInstance().getCurrentCompany();
        return company != null ? String.valueOf(company.getId()) : "";
    }

    private void load() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (JsonElement news : TaxophoneApi.execute(TaxophoneApi.service().getNews(TaxophoneApi.url("getNews"), null,
                SessionManager.getInstance().getSessionId())).getAsJsonArray("news")) {
            ids.add(news.getAsJsonObject().get("id").getAsLong());
        }
        newsIds = ids;
    }

    /** The news of the chosen company, newest first: only the one of newsId unless it is -1. */
    public Single<List<JsonObject>> loadNews(int newsId) {
        return Single.fromCallable(() -> {
            List<JsonObject> news = new ArrayList<>();
            for (JsonElement item : TaxophoneApi.execute(TaxophoneApi.service().getNews(TaxophoneApi.url("getNews"),
                    newsId == -1 ? null : String.valueOf(newsId), SessionManager.getInstance().getSessionId())).getAsJsonArray("news")) {
                news.add(item.getAsJsonObject());
            }
            Collections.sort(news, (a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
            return news;
        });
    }

    /** The newest news of the chosen company the client has read. */
    public long getReadId() {
        return prefs().getLong("read_" + currentCompanyId(), 0);
    }

    /** The news up to this one count as read. */
    public void markRead(long newsId) {
        if (newsId > getReadId()) prefs().edit().putLong("read_" + currentCompanyId(), newsId).apply();
    }

    public long getUnreadCount(String companyId) {
        long read = prefs().getLong("read_" + companyId, 0);
        long count = 0;
        for (long id : newsIds) {
            if (id > read) count++;
        }
        return count;
    }

    public boolean hasNewNews() {
        return getUnreadCount(currentCompanyId()) > 0;
    }

    /** The unread count of the chosen company, the news loaded again every minute. */
    public Observable<Long> observeUnreadCount() {
        return Observable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS).map(tick -> {
            load();
            return getUnreadCount(currentCompanyId());
        });
    }
}
