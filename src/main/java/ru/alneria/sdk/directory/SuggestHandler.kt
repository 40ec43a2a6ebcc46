/*
 * Wraps exactly one of three handler kinds and tags it with a byte index set by the public
 * constructor used: 0 for an object handler, 1 for a perform-search handler, 2 for an
 * incomplete-text handler. The is-checks and getAs accessors compare that index, and match calls
 * only the lambda for the stored kind. Equality and hashing combine the index with the wrapped
 * value.
 */
package ru.alneria.sdk.directory

/**
 * Обработчик выбора подсказки.
 */
class SuggestHandler private constructor(val `value`: Any, private val index: Byte) {
  /**
   * Index 0 ties this constructor to isObjectHandler, getAsObjectHandler and match branch 0;
   * changing the number means changing all of them.
   */
  constructor(@Suppress("UNUSED_PARAMETER") objectHandler: SuggestObjectHandler) : this(objectHandler,
      0)

  constructor(@Suppress("UNUSED_PARAMETER") performSearchHandler: PerformSearchHandler) :
      this(performSearchHandler, 1)

  constructor(@Suppress("UNUSED_PARAMETER") incompleteTextHandler: IncompleteTextHandler) :
      this(incompleteTextHandler, 2)

  /**
   * Проверяет, является ли обработчик обработчиком объекта.
   */
  fun isObjectHandler(): Boolean = index == 0.toByte()

  /**
   * Проверяет, является ли обработчик обработчиком выполнения поиска.
   */
  fun isPerformSearchHandler(): Boolean = index == 1.toByte()

  /**
   * Проверяет, является ли обработчик обработчиком неполного текста.
   */
  fun isIncompleteTextHandler(): Boolean = index == 2.toByte()

  /**
   * Возвращает обработчик объекта или null.
   */
  fun getAsObjectHandler(): SuggestObjectHandler? =
      if (index == 0.toByte()) value as SuggestObjectHandler else null

  /**
   * Возвращает обработчик выполнения поиска или null.
   */
  fun getAsPerformSearchHandler(): PerformSearchHandler? =
      if (index == 1.toByte()) value as PerformSearchHandler else null

  /**
   * Возвращает обработчик неполного текста или null.
   */
  fun getAsIncompleteTextHandler(): IncompleteTextHandler? =
      if (index == 2.toByte()) value as IncompleteTextHandler else null

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is SuggestHandler) {
      return false
    }
    // Indexes are compared first, so values of different kinds never reach value equality.
    return if (index != other.index) false else value == other.value
  }

  /**
   * Example: index 1 and a value hash of 5 give 31 * 1 + 5 = 36.
   */
  override fun hashCode(): Int = 31 * index + value.hashCode()

  override fun toString(): String = "SuggestHandler($value)"

  /**
   * Only the three public constructors call the private one, so the index is always 0, 1 or 2 and
   * the else branch is not reached.
   */
  fun <T> match(objectHandler: (SuggestObjectHandler) -> T,
      performSearchHandler: (PerformSearchHandler) -> T,
      incompleteTextHandler: (IncompleteTextHandler) -> T): T = when (index.toInt()) {
    0 -> (objectHandler.invoke(this.value as SuggestObjectHandler))
    1 -> (performSearchHandler.invoke(this.value as PerformSearchHandler))
    2 -> (incompleteTextHandler.invoke(this.value as IncompleteTextHandler))
    else -> throw RuntimeException("Invalid variant index")
  }
}
