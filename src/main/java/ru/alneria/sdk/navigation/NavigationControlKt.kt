@file:JvmName("NavigationControlKt")

package ru.alneria.sdk.navigation

import android.view.View
import android.view.ViewParent

/**
 * Проверяет, является ли состояние режимом свободной езды.
 * @return null для отключенной навигации.
 */
fun State.isFreeRoamState(): Boolean? {
    // The when has no else branch, so a new State value stops compilation here until it is mapped.
    return when(this) {
        State.NAVIGATION, State.ROUTE_SEARCH, State.FINISHED -> false
        State.FREE_ROAM -> true
        State.DISABLED -> null
    }
}

/**
 * Возвращает найденное навигационное представление.
 * @return найденное навигационное представление.
 */
internal fun View.findNavigationView(): NavigationView? {
    // Walks up from the immediate parent and returns the nearest NavigationView ancestor, or null
    // once the parent chain ends.
    var currentParent: ViewParent? = parent
    while (currentParent != null) {
        if (currentParent is NavigationView) {
            return currentParent
        }
        currentParent = currentParent.parent
    }

    return null
}
