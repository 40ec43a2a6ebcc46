package ru.zenrenix.taxophone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds the rows a screen shows, by the id of their text. */
final class Screens {
    static List<TextView> texts(Activity screen, int id) {
        List<TextView> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, found);
        return found;
    }

    static String names(List<TextView> rows) {
        List<String> names = new ArrayList<>();
        for (TextView row : rows) names.add(row.getText().toString());
        return names.toString();
    }

    private static void collect(View v, int id, List<TextView> found) {
        if (v.getId() == id && v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }
}
