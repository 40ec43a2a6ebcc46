/*
 * An empty final class with no fields or methods.
 */
package ru.alneria.sdk.navigation;

public final class NavigationViewKt {
}
