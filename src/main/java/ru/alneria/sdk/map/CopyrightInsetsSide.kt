package ru.alneria.sdk.map

/**
 * Стороны системных отступов, которые учитывает баннер с копирайтами; значения — битовые флаги.
 */
enum class CopyrightInsetsSide(val value: Int) {
    LEFT(1), TOP(2), RIGHT(4), BOTTOM(8);

    companion object {
        @JvmStatic
        fun all(): Int = values().fold(0) { sides, side -> sides or side.value }
    }
}
