/*
 * Shows the details of one special-transport bundle from history: a map at the back, a crew panel
 * in the top container, bundle info or an attributes list in the middle container, and a bottom
 * panel. Touches on the top and middle containers are passed to the draggable container. Its
 * listener feeds the drag animator and the swipe detector, and the animator then calls back into
 * onDragStarted, onCollapsed and onExpanded. Button clicks run queued show/hide animations that
 * move currentAnimationState between NONE, STATE and ATTRS. Set currentBundle, workType, workTypes
 * and orderBundles before the view is attached, because they are copied into the bundle info panel
 * only in onAttachedToWindow.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import animcontroller.ComplexAnimatorController2
import app.animation.AnimationQueueRunner
import butterknife.BindView
import butterknife.ButterKnife
import dragcallbacks.BundleDetailCallbacks
import dragparams.DragParams
import dragparams.DragParamsFactory
import maps.MapViewFactory
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import ru.zenrenix.taxophone.view.view.base.SwipeDetector
import ru.zenrenix.taxophone.view.view.base.SwipeDetector.SwipeDirection
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import java.util.concurrent.ConcurrentHashMap

/**
 * Вью детального просмотра истории бандла спецтранспорта.
 */
class BundlesHistoryDetailView(context: Context) : BaseView(context),
    MapViewTouchableLayer.Listener, JaldaToBottomView2.Listener,
    JaldaToBundleInfoView2.AttrsClickListener,
    JaldaToCrewInfoView2.OrderSelectionListener,
    BundleDetailCallbacks {

    // region Views
    private lateinit var crewInfoView: JaldaToCrewInfoView2
    /**
     * The four child panels are created in createChildViews during init, so they are set before
     * any listener or callback can use them.
     */
    private lateinit var bundleInfoView: JaldaToBundleInfoView2
    private lateinit var attributesListView: MenuSpecTransportAttrsListView2
    private lateinit var bottomView: JaldaToBottomView2
    // endregion

    // region BindViews
    @BindView(R.id.root_view)
    lateinit var rootView: ConstraintLayout
    /**
     * This container's touch listener drives the drag animator, and the top and middle containers
     * pass their events here as well; like all bound views it is set only by ButterKnife.bind in
     * initViews.
     */
    @BindView(R.id.draggable_container)
    lateinit var draggableContainer: FrameLayout
    @BindView(R.id.background_view)
    lateinit var backgroundView: View
    /**
     * Holds the crew panel; its touch listener sends each event to the draggable container and to
     * its first child.
     */
    @BindView(R.id.top_container)
    lateinit var topContainer: InterceptableFrameLayout
    @BindView(R.id.middle_container)
    lateinit var middleContainer: InterceptableFrameLayout
    @BindView(R.id.bottom_container)
    lateinit var bottomContainer: FrameLayout
    @BindView(R.id.map_container)
    lateinit var mapContainer: FrameLayout
    /**
     * Reports touches through onMapTouch, which passes them on to the map only in NONE mode.
     */
    @BindView(R.id.map_view_touchable_layer)
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    // endregion

    // region Properties
    /** Текущий бандл */
    var currentBundle: OrderBundle? = null

    /** Текущий тип работы (передаётся в BundleInfo при прикреплении) */
    var workType: WorkType? = null

    /** Бандлы с заказами (передаются в BundleInfo при прикреплении) */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null

    /** Типы работ (передаются в BundleInfo при прикреплении) */
    var workTypes: List<WorkType>? = null

    /** Все заказы бандла */
    private var orders: List<JaldaToOrder>? = null

    /**
     * Created lazily in ensureMapAttached and cleared by releaseMap, so attaching again after a
     * release builds a new map.
     */
    private var mapView: MapViewBase? = null

    /** Callback для возврата назад */
    var backClickHandler: (() -> Unit)? = null

    /** Коллбек выбора заказа */
    var orderSelectListener: ((Long) -> Unit)? = null
    // endregion

    // region Animators
    /** Анимация перетаскивания */
    private var dragAnimator: DragAnimator? = null

    /** Аниматоры для контейнеров */
    private var complexAnimatorController: ComplexAnimatorController2? = null

    /** Выполнять анимации последовательно */
    private var transitionSequencer: AnimationQueueRunner? = null
    // endregion

    // region State
    /** Направление свайпа */
    private var swipeDirection: SwipeDirection? = null

    /** Флаг активного перетаскивания за draggableContainer */
    private var dragInProgress: Boolean = false

    /** Флаг начатого перетаскивания средней части, ожидающего завершения */
    private var middleShowPending: Boolean = false

    /** Текущий режим отображения */
    var currentAnimationState: DisplayMode = DisplayMode.NONE

    /**
     * Stays 0 until the one-shot layout listeners measure the views; updateBottomPadding does
     * nothing while either height is 0.
     */
    private var swipeDetector: SwipeDetector? = null
    private var bottomViewHeight: Int = 0
    private var crewViewHeight: Int = 0
    // endregion

    // region Initialization

    init {
        // Runs after BaseView's constructor, so the inflated layout, the bound views and every
        // listener exist before the view is attached.
        initViews()
    }

    /**
     * The order matters: the layout is inflated before bind, the children are created before their
     * heights are observed, and the swipe detector and animators are created before any touch
     * listener can fire.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(
            R.layout.layout_bundles_history_detail_view, this, true
        )
        ButterKnife.bind(this)
        createChildViews()
        setupBackgroundClick()
        observeViewHeights()
        createSwipeDetector()
        setupRootLayout()
        setupDragListener()
        // Touch-listeners для контейнеров (единый паттерн для top и middle)
        setupContainerTouch(topContainer)
        setupContainerTouch(middleContainer)
    }

    /**
     * Создаёт SwipeDetector с обратным вызовом.
     */
    private fun createSwipeDetector() {
        val context = context
        // Only records the direction, and the listeners feed events to it only while the direction
        // is null or NOT_DETECTED, so a found direction is kept until a container's UP or CANCEL
        // resets it.
        swipeDetector = object : SwipeDetector(context) {
            override fun onSwipe(direction: SwipeDirection) {
                swipeDirection = direction
            }
        }
    }

    /**
     * OnGlobalLayoutListener для измерения высот bottomView и crewInfoView
     * по измеренным размерам.
     */
    private fun observeViewHeights() {
        // One-shot listener that removes itself on the first layout; measure(0, 0) passes
        // UNSPECIFIED specs, so measuredHeight is the panel's own wanted height and not a
        // parent-limited one.
        bottomView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                bottomView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                bottomView.measure(0, 0)
                bottomViewHeight = bottomView.measuredHeight
                updateBottomPadding()
            }
        })
        // Same one-shot measurement for the crew panel; whichever listener runs second sees both
        // heights set and applies the map padding.
        crewInfoView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                crewInfoView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                crewInfoView.measure(0, 0)
                crewViewHeight = crewInfoView.measuredHeight
                updateBottomPadding()
            }
        })
    }

    /**
     * После первой разметки rootView подготавливает контроллер анимаций.
     * Создаёт аниматоры.
     */
    private fun setupRootLayout() {
        // The callback runs only after the first layout pass, which comes after this method
        // returns, so the controller created below is already set when prepare is called.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rootView = this@BundlesHistoryDetailView.rootView
                // Removed first so prepare runs only once, even though global layout fires on
                // every later layout.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                complexAnimatorController!!.prepare(rootView)
            }
        })
        complexAnimatorController = ComplexAnimatorController2(rootView)
        transitionSequencer = AnimationQueueRunner()
        dragAnimator = DragAnimator()
    }

    /**
     * OnTouchListener для перетаскивания за draggableContainer.
     *
     * ACTION_DOWN | ACTION_UP — передаёт событие в анимацию перетаскивания
     * ACTION_MOVE — во время перетаскивания передаёт событие отдельно для UP/DOWN:
     *   - UP: всегда
     *   - DOWN: только если высота среднего контейнера больше порога аниматора
     */
    private fun setupDragListener() {
        // Consumes every event (returns true), including events ignored while touch is blocked in
        // ATTRS mode.
        draggableContainer.setOnTouchListener { _, event ->
            if (event == null) return@setOnTouchListener true
            if (!isTouchAllowed) return@setOnTouchListener true
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    // Both DOWN and UP start a drag step; the flag is cleared only by onCollapsed
                    // or onExpanded.
                    dragInProgress = true
                    dragAnimator!!.onDrag(buildDragParams(event), this)
                }
                // MOVE reaches the animator only during a drag and once a direction is known;
                // while the direction is null or NOT_DETECTED the else branch drops it, and the
                // event goes only to the swipe detector below.
                MotionEvent.ACTION_MOVE -> {
                    if (dragInProgress) {
                        when (swipeDirection) {
                            SwipeDirection.UP ->
                                dragAnimator!!.onDrag(buildDragParams(event), this)
                            SwipeDirection.DOWN ->
                                if (middleContainer.height > dragAnimator!!.collapsedHeight()) {
                                    dragAnimator!!.onDrag(buildDragParams(event), this)
                                }
                            else -> { }
                        }
                    }
                }
            }
            if (swipeDirection == null || swipeDirection == SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.handleTouch(event)
            }
            true
        }
    }

    /**
     * OnTouchListener для контейнеров topContainer и middleContainer.
     *
     * DOWN — сначала draggableContainer, потом первый дочерний элемент контейнера
     * MOVE — если isSwipeActive → draggableContainer.dispatchTouchEvent, иначе → дочерний элемент
     * UP/CANCEL — container.performClick(), событие получают оба, направление свайпа сбрасывается
     */
    private fun setupContainerTouch(container: ViewGroup) {
        // Returns false so the container's own handling still runs; the same listener is used for
        // the top and middle containers.
        container.setOnTouchListener { _, event ->
            if (event == null) return@setOnTouchListener false
            if (!isTouchAllowed) return@setOnTouchListener false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // DOWN goes to the draggable container first, so a drag can start from the
                    // panel content, and then to the content so its own clicks still work.
                    draggableContainer.dispatchTouchEvent(event)
                    dispatchToFirstChild(container, event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a vertical swipe is detected, moves go only to the drag handling and no
                    // longer reach the content.
                    if (isSwipeActive()) {
                        draggableContainer.dispatchTouchEvent(event)
                    } else {
                        dispatchToFirstChild(container, event)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // On release both receivers get the event; resetting the direction to
                    // NOT_DETECTED re-enables the detector, so this same UP is also fed to it
                    // below.
                    container.performClick()
                    draggableContainer.dispatchTouchEvent(event)
                    dispatchToFirstChild(container, event)
                    swipeDirection = SwipeDirection.NOT_DETECTED
                }
            }
            if (swipeDirection == null || swipeDirection == SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.handleTouch(event)
            }
            false
        }
    }

    /**
     * Строит объект параметров для анимации перетаскивания.
     */
    private fun buildDragParams(event: MotionEvent): DragParams {
        // Every field is assigned on each call, so the result always holds the current event and
        // container set.
        val params = DragParamsFactory.obtain()
        params.rootView = rootView
        params.draggableContainer = draggableContainer
        params.topContainer = topContainer
        params.middleContainer = middleContainer
        params.bottomContainer = bottomContainer
        params.backgroundView = backgroundView
        params.event = event
        return params
    }

    /**
     * Создаёт дочерние вью (кроме карты).
     */
    private fun createChildViews() {
        // Only the crew panel gets its listener here; the bottom and bundle info listeners are set
        // in onAttachedToWindow.
        crewInfoView = JaldaToCrewInfoView2(context)
            .apply { setListener(this@BundlesHistoryDetailView) }
        bundleInfoView = JaldaToBundleInfoView2(context)
        attributesListView = MenuSpecTransportAttrsListView2(context)
        bottomView = JaldaToBottomView2(context)
    }

    /**
     * Настраивает обработчик нажатия на фон.
     */
    private fun setupBackgroundClick() {
        // A click while the background is hidden or invisible is ignored.
        backgroundView.setOnClickListener {
            if (backgroundView.visibility == View.VISIBLE) {
                handleBack()
            }
        }
    }

    /**
     * Добавляет карту в контейнер при прикреплении.
     */
    private fun ensureMapAttached() {
        // The indexOfChild check keeps repeated attaches from adding the map twice; because
        // onDetachedFromWindow removes it from the container, the next attach re-adds the same map
        // and registers the listeners again.
        if (mapView == null) {
            mapView = MapViewFactory().create(context, null)
        }
        mapView?.also {
            if (mapContainer.indexOfChild(it) == -1) {
                mapContainer.addView(it)
                it.setShouldUseCoordinatesCorrection(true)
                mapViewTouchableLayer.setListener(this)
                mapViewTouchableLayer.setMapUserInteractionEnabled(true)
                it.setMapVisible(true)
                // Reapplied here because the heights may have been measured while no map existed,
                // and the padding set then would have been skipped.
                updateBottomPadding()
            }
        }
    }

    /**
     * Map first, then listeners, then panels; bindBundleInfo copies the current properties each
     * time the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ensureMapAttached()
        setupBottomAndBundleListeners()
        ensureCrewAttached()
        bindBundleInfo()
        showOrderInfoView()
    }

    override fun onDetachedFromWindow() {
        // Only detaches the map view; the map itself is kept until releaseMap.
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }
    // endregion

    // region MapViewTouchableLayer.Listener
    /**
     * Передаёт касания слоя в контейнер карты, если ничего не раскрыто (NONE).
     */
    override fun onMapTouch(event: MotionEvent?) {
        // While a panel is expanded (STATE or ATTRS) the map gets no touches from the layer.
        if (currentAnimationState == DisplayMode.NONE) {
            mapContainer.dispatchTouchEvent(event)
        }
    }

    override fun onCrewTouch(event: MotionEvent?) {
        // no-op
    }

    override fun onBottomTouch(event: MotionEvent?) {
        // no-op
    }

    // endregion

    override fun onLayoutReset() {
        // no-op
    }

    // region OrderSelectionListener

    /**
     * Выбор заказа из списка: уведомляет слушателя и показывает информацию о заказе.
     */
    override fun onOrderSelected(orderId: Long) {
        // The route is cleared even when the id is not found among the orders.
        mapView?.clearRoute()
        if (orders != null && !orders!!.isEmpty()) {
            val order = findOrderById(orderId)
            if (order != null) {
                // The listener is told only when the id matches one of the current orders; an
                // unknown id changes nothing but the route.
                orderSelectListener?.invoke(orderId)
                // Обновляем текст статуса и показываем детальную инфу бандла
                crewInfoView.setStatusText(JaldaToOrder.formatStatus(order.status))
                bundleInfoView.setJaldaToOrder(order)
                bundleInfoView.onLayoutReset()
            }
        }
    }

    // endregion

    // region JaldaToBottomView2.Listener

    /**
     * Нажатие "назад": из режима STATE скрывает панели, иначе вызывает backClickHandler.
     */
    override fun onBackClick() {
        // Unlike handleBack, from ATTRS this calls backClickHandler instead of returning to STATE.
        if (currentAnimationState == DisplayMode.STATE) {
            animateToNone()
        } else {
            backClickHandler?.invoke()
        }
    }

    // endregion

    // region AttrsClickListener

    /**
     * Нажатие кнопки "Требуемые атрибуты" — переход в режим ATTRS.
     */
    override fun onAttrsClick() {
        // The mode is set before the animation, so isTouchAllowed is false for the whole
        // transition and the drag listeners ignore touches.
        currentAnimationState = DisplayMode.ATTRS
        // Nothing is hidden first: an empty hide link is paired with a show link that fades out
        // the bottom panel and then calls onAttrsShown; onAttrsEnd runs when the sequence
        // finishes.
        val hideQueue = complexAnimatorController!!.emptyLink
        val showQueue = complexAnimatorController!!.createShowLink(
            BundlesStatusActivity.DisplayMode.ATTRS,
            { AnimationTypes.animateDisappear(bottomView) },
            { onAttrsShown() })
        transitionSequencer!!.start(showQueue, hideQueue) { onAttrsEnd() }
    }

    private fun onAttrsShown() {
        // Removes the crew panel from the top; onStateEnter puts it back when STATE is shown
        // again.
        topContainer.removeAllViews()
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS)
        bottomView.onLayoutReset()
        attributesListView.alpha = 1f
    }

    private fun onAttrsEnd() {
        // The attributes list takes the middle container, and the draggable container's child is
        // made invisible (not gone), so it keeps its place in the layout.
        showInContainer(R.id.middle_container, attributesListView)
        setDraggableChildVisible(false)
    }

    // endregion

    // region Public methods

    /** Показывает панель с информацией экипажа */
    fun showCrewInfo() {
        // Rebinds the order list before the panel becomes visible, so it shows the current orders.
        crewInfoView.rebindOrders()
        crewInfoView.visibility = View.VISIBLE
    }

    /** Возврат: из STATE скрывает панели, из ATTRS возвращает в STATE */
    fun handleBack() {
        // In NONE this does nothing.
        if (currentAnimationState == DisplayMode.STATE) {
            animateToNone()
        } else if (currentAnimationState == DisplayMode.ATTRS) {
            showStateMode()
        }
    }

    /**
     * Показывает режим состояния (STATE).
     */
    override fun showStateMode() {
        // Touch stays allowed in STATE, so dragging works during this transition, unlike the ATTRS
        // one.
        currentAnimationState = DisplayMode.STATE
        val hideQueue = complexAnimatorController!!.emptyLink
        val showQueue = complexAnimatorController!!.createShowLink(
            BundlesStatusActivity.DisplayMode.STATE,
            null) { onStateEnter() }
        transitionSequencer!!.start(showQueue, hideQueue) { onStateEnd() }
    }

    /**
     * Возвращает экипаж в top и обновляет панели для режима истории.
     */
    private fun onStateEnter() {
        // Restores the crew panel removed in ATTRS mode and resets the alpha, which may still be
        // below 1 from earlier animations.
        showInContainer(R.id.top_container, crewInfoView)
        bundleInfoView.alpha = 1f
        crewInfoView.alpha = 1f
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bottomView.onLayoutReset()
        bundleInfoView.onLayoutReset()
        crewInfoView.onLayoutReset()
        AnimationTypes.animateAppear(topContainer)
    }

    /** Показывает информацию о бандле в middleContainer */
    private fun onStateEnd() {
        // Runs after the show sequence ends; swaps the attributes list back for the bundle info
        // and shows the draggable child again.
        showInContainer(R.id.middle_container, bundleInfoView)
        setDraggableChildVisible(true)
    }

    private fun hideBackgroundThenCleanup() {
        backgroundView.visibility = View.GONE
    }

    private fun clearMiddleContainerThenCleanup() {
        middleContainer.removeAllViews()
    }

    /**
     * Скрывает фон и очищает средний контейнер.
     */
    private fun animateToNone() {
        // The mode stays STATE until onNoneEnd runs at the end of the sequence, so a back press
        // during the hide animation starts animateToNone again.
        val hideQueue = complexAnimatorController!!.createHideLink(false) {
            hideBackgroundThenCleanup()
        }
        val showQueue = complexAnimatorController!!.createShowLink(BundlesStatusActivity.DisplayMode.NONE, null) {
            clearMiddleContainerThenCleanup()
        }
        transitionSequencer!!.start(showQueue, hideQueue) { onNoneEnd() }
    }

    /** Сбрасывает режим отображения */
    private fun onNoneEnd() { currentAnimationState = DisplayMode.NONE }

    /**
     * Example: with three orders the indicator is shown and the status text comes from orders[0];
     * with one order there is no indicator; with null or an empty list the status text is set to
     * null.
     */
    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        crewInfoView.setOrders(orders)
        crewInfoView.setOrdersIndicatorVisible(orders != null && orders.size > 1)
        if (orders != null && orders.isNotEmpty()) {
            val status = orders[0].status
            crewInfoView.setStatusText(JaldaToOrder.formatStatus(status))
        } else {
            crewInfoView.setStatusText(null)
        }
    }

    fun resetMap() {
        mapView?.onLayoutReset()
    }

    /**
     * Leaves the field null, so the next ensureMapAttached creates a fresh map.
     */
    fun releaseMap() {
        mapView?.let {
            it.clearRoute()
            it.setListener(null)
            it.release()
        }
        mapView = null
    }

    // endregion

    // region Helpers

    private fun isSwipeActive(): Boolean {
        // NOT_DETECTED and null both count as no swipe.
        return swipeDirection != null && (swipeDirection == SwipeDirection.DOWN
                || swipeDirection == SwipeDirection.UP)
    }

    private fun dispatchToFirstChild(container: ViewGroup, event: MotionEvent?) {
        // Only the first child gets the event; the other children of the container get nothing.
        if (event != null && container.childCount > 0) {
            container.getChildAt(0)?.dispatchTouchEvent(event)
        }
    }

    /** Скрывает (INVISIBLE) или показывает первый дочерний элемент draggableContainer */
    private fun setDraggableChildVisible(visible: Boolean) {
        // Does nothing when the draggable container has no child.
        draggableContainer.getChildAt(0)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** Обновляет нижний отступ карты по высотам bottomView и crewInfoView */
    private fun updateBottomPadding() {
        // Example: a bottom panel of 120 px and a crew panel of 200 px give a padding of 320 plus
        // AnimationTypes.bottomOffset().
        if (bottomViewHeight != 0 && crewViewHeight != 0) {
            val padding = bottomViewHeight + crewViewHeight + AnimationTypes.bottomOffset()
            mapView?.setBottomPadding(padding)
        }
    }

    /**
     * Touch is blocked only in ATTRS, including during the transition into it.
     */
    private val isTouchAllowed: Boolean
        get() = currentAnimationState == DisplayMode.STATE || currentAnimationState == DisplayMode.NONE

    /** Добавляет bottomView в нижний контейнер, если там нет информации о бандле */
    private fun showOrderInfoView() {
        // The bottom panel is added unless the bundle info view is already a child of the bottom
        // container.
        if (bottomContainer.indexOfChild(bundleInfoView) == -1) {
            showInContainer(R.id.bottom_container, bottomView)
        }
    }

    /** Привязка бандла к view информации при каждом появлении */
    private fun bindBundleInfo() {
        // A one-way copy made on each attach; changes to these properties after attaching reach
        // the panel only on the next attach.
        bundleInfoView.currentBundle = currentBundle
        bundleInfoView.workType = workType
        bundleInfoView.workTypes = workTypes
        bundleInfoView.orderBundles = orderBundles
    }

    /** Добавляет панель с информацией экипажа, если она ещё не присоединена */
    private fun ensureCrewAttached() {
        // Prevents adding the crew panel twice to the top container when the view is attached
        // again.
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            showInContainer(R.id.top_container, crewInfoView)
        }
    }

    /**
     * Находит заказ в списке заказов бандла по идентификатору.
     */
    private fun findOrderById(orderId: Long): JaldaToOrder? {
        // Linear scan that returns the first order with a matching id, or null for a missing or
        // empty list.
        if (orders == null || orders!!.isEmpty()) return null
        for (order in orders!!) {
            if (order.id == orderId) {
                return order
            }
        }
        return null
    }

    /** Установка режима и слушателей для нижней вью и информации о бандле */
    private fun setupBottomAndBundleListeners() {
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        // This view handles back clicks from the bottom panel and attributes clicks from the
        // bundle info panel.
        bottomView.setListener(this)
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bundleInfoView.setListener(this)
    }
    // endregion

    // region BundleDetailCallbacks

    /** Начало перетаскивания средней части */
    override fun onDragStarted() {
        // The pending flag lets onCollapsed and onExpanded act only once per drag started here;
        // the middle container is cleared, and onExpanded puts the bundle info back.
        middleShowPending = true
        middleContainer.visibility = View.VISIBLE
        dragAnimator!!.attachTo(middleContainer)
        middleContainer.removeAllViews()
    }

    /** Средняя часть свёрнута: возврат в режим NONE */
    override fun onCollapsed() {
        // Without a pending drag only dragInProgress is cleared, so repeated collapse callbacks do
        // not reset the layout twice.
        if (middleShowPending) {
            middleShowPending = false
            middleContainer.visibility = View.GONE
            middleContainer.removeAllViews()
            dragAnimator!!.collapse(middleContainer)
            dragAnimator!!.attachTo(middleContainer)
            // The crew panel may have been removed in ATTRS mode, so it is restored here.
            if (topContainer.indexOfChild(crewInfoView) == -1) {
                crewInfoView.visibility = View.VISIBLE
                crewInfoView.alpha = 1f
                showInContainer(R.id.top_container, crewInfoView)
            }
            if (dragAnimator!!.attachedView() != null) {
                if (dragAnimator!!.attachedView()!!.alpha < 1f) {
                    dragAnimator!!.attachedView()!!.alpha = 1f
                }
            }
            if (backgroundView.alpha > 0f) {
                // The background fades over 150 ms and becomes GONE only at the end, so it stays
                // clickable while fading.
                backgroundView.animate().alpha(0f).setDuration(150L)
                    .withEndAction { backgroundView.visibility = View.GONE }
                    .start()
            }
            bottomView.onLayoutReset()
            bundleInfoView.onLayoutReset()
            currentAnimationState = DisplayMode.NONE
        }
        // Cleared in every case, so MOVE events stop reaching the animator until the next DOWN or
        // UP.
        dragInProgress = false
    }

    /** Средняя часть раскрыта: переход в режим STATE */
    override fun onExpanded() {
        // Mirror of onCollapsed: the bundle info is put back into the middle container, the
        // background becomes visible, and the mode becomes STATE so touches stay allowed.
        if (middleShowPending) {
            middleShowPending = false
            middleContainer.visibility = View.VISIBLE
            if (middleContainer.indexOfChild(bundleInfoView) == -1) {
                showInContainer(R.id.middle_container, bundleInfoView)
            }
            dragAnimator!!.expand(middleContainer)
            dragAnimator!!.attachTo(middleContainer)
            if (backgroundView.visibility != View.VISIBLE) {
                backgroundView.visibility = View.VISIBLE
            }
            if (dragAnimator!!.attachedView() != null) {
                if (dragAnimator!!.attachedView()!!.alpha < 1f) {
                    dragAnimator!!.attachedView()!!.alpha = 1f
                }
            }
            if (bundleInfoView.visibility != View.VISIBLE) {
                bundleInfoView.visibility = View.VISIBLE
            }
            if (bundleInfoView.alpha < 1f) {
                // Alpha values already at 1 skip the 150 ms fade-ins.
                bundleInfoView.animate().alpha(1f).setDuration(150L).start()
            }
            if (backgroundView.alpha < 1f) {
                backgroundView.animate().alpha(1f).setDuration(150L).start()
            }
            bundleInfoView.onLayoutReset()
            currentAnimationState = DisplayMode.STATE
        }
        dragInProgress = false
    }

    // endregion

    @Keep
    enum class DisplayMode {
        /**
         * STATE shows bundle info in the middle, ATTRS shows the attributes list and blocks touch,
         * NONE has nothing expanded and passes map touches through.
         */
        STATE,
        ATTRS,
        NONE
    }
}
