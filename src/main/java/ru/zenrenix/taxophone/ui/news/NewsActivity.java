package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import guides.GuidesProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import news.NewsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The company's news (the backend's getNews), newest first. What is listed counts as read; news the
 * app opens by itself open at most once a day.
 */
public class NewsActivity extends AppCompatActivity {
    private static final String UNREAD_ONLY = "unread_only";
    private static final String LIMIT = "limit";
    private static final String NEWS_ID = "news_id";
    private static final String AUTO_OPENED = "auto_opened";

    private LinearLayout listView;
    private TextView emptyView;
    private Disposable loading;

    /**
     * @param unreadOnly only the news the client has not read
     * @param limit      at most that many news, -1 for all
     * @param newsId     only that news, -1 for any
     * @param autoOpened the app opens the news by itself, not the client
     */
    public static void start(Context context, boolean unreadOnly, int limit, int newsId, boolean autoOpened) {
        context.startActivity(new Intent(context, NewsActivity.class)
                .putExtra(UNREAD_ONLY, unreadOnly)
                .putExtra(LIMIT, limit)
                .putExtra(NEWS_ID, newsId)
                .putExtra(AUTO_OPENED, autoOpened));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.news_title));
        topBar.setShouldShowTitle(true);
        topBar.setClickListener(v -> finish());
        topBar.refresh();
        listView = findViewById(R.id.news_list);
        emptyView = findViewById(R.id.news_empty);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(AUTO_OPENED, false)) GuidesProvider.getInstance().setNewsShown(new Date());
        boolean unreadOnly = intent.getBooleanExtra(UNREAD_ONLY, false);
        int limit = intent.getIntExtra(LIMIT, -1);
        long readId = NewsProvider.getInstance().getReadId();
        loading = NewsProvider.getInstance().loadNews(intent.getIntExtra(NEWS_ID, -1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> show(news, unreadOnly ? readId : -1, limit), error -> {
                    AppLogger.getInstance().error(error);
                    emptyView.setText(R.string.news_load_error);
                    emptyView.setVisibility(View.VISIBLE);
                });
    }

    /** Lists the news newer than afterId, at most limit of them (-1: no limit), and marks them read. */
    private void show(List<JsonObject> news, long afterId, int limit) {
        int shown = 0;
        for (JsonObject item : news) {
            long id = item.get("id").getAsLong();
            if (id <= afterId || (limit != -1 && shown >= limit)) continue;
            View view = getLayoutInflater().inflate(R.layout.list_item_news, listView, false);
            ((TextView) view.findViewById(R.id.news_item_title)).setText(item.get("title").getAsString());
            ((TextView) view.findViewById(R.id.news_item_text)).setText(item.get("text").getAsString());
            listView.addView(view);
            NewsProvider.getInstance().markRead(id);
            shown++;
        }
        emptyView.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        loading.dispose();
        super.onDestroy();
    }
}
