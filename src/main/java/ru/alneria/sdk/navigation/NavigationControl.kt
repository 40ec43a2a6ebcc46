package ru.alneria.sdk.navigation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Базовый класс элемента UI навигации, размещаемого внутри NavigationView.
 */
abstract class NavigationControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Подключить элемент UI к модели при его создании.
     *
     * @property model данные навигационного состояния.
     */
    protected abstract fun attachToModel(model: Model)

    /**
     * Отключить элемент UI от модели при его уничтожении.
     *
     * @property model данные навигационного состояния.
     */
    protected open fun detachFromModel(model: Model) {}

    /**
     * Список закрываемых ресурсов.
     */
    protected val closeables: MutableList<AutoCloseable> = mutableListOf()

    /**
     * Данные навигационного состояния.
     */
    private var model: Model? = null

    /**
     * Метод, выполняемый при присоединении к окну.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Throws if no ancestor is a NavigationView, so the control must already sit inside one
        // when it is attached to a window.
        val navigationView = findNavigationView()
            ?: throw RuntimeException("NavigationControl should be placed inside NavigationView")

        // The manager may be delivered after this returns. The isAttachedToWindow check skips
        // attachToModel if the control was detached in the meantime.
        navigationView.getNavigationManagerAsync { navigationManager ->
            if (isAttachedToWindow) {
                model = navigationManager.uiModel
                attachToModel(model!!)
            }
        }
    }

    /**
     * Метод, выполняемый при отсоединении от окна.
     */
    override fun onDetachedFromWindow() {
        model?.let {
            detachFromModel(it)
        }

        // detachFromModel runs only if a model was set. Closeables are closed and cleared, so a
        // later reattach starts with an empty list.
        model = null
        closeables.forEach { it.close() }
        closeables.clear()

        super.onDetachedFromWindow()
    }
}
