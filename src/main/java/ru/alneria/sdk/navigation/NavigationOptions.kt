package ru.alneria.sdk.navigation

/**
 * soundsAsset defaults to null. NavigationView builds its manager without passing any options.
 */
data class NavigationOptions(
    /**
     * Имя ассета со звуками.
     */
    val soundsAsset: String? = null,
)
