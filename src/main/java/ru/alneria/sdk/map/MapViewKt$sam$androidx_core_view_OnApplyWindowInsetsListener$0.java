/*
 * Adapts a two-argument Kotlin Function2 into an androidx OnApplyWindowInsetsListener, so that a
 * function value can serve as the insets listener.
 */
package ru.alneria.sdk.map;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

final class MapViewKt$sam$androidx_core_view_OnApplyWindowInsetsListener$0 implements OnApplyWindowInsetsListener {
    private final Function2 function;

    MapViewKt$sam$androidx_core_view_OnApplyWindowInsetsListener$0(Function2 function2) {
        this.function = function2;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Passes the view and the insets to the function and casts what it returns; any result
        // that is not WindowInsetsCompat throws ClassCastException.
        return (WindowInsetsCompat) this.function.invoke(view, windowInsetsCompat);
    }
}
