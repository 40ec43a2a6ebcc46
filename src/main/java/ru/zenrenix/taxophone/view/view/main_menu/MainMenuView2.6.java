package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import java.util.Queue;

import animationplayer.AnimationQueuePlayer;
import app.animation.AnimationStep;

import ordering.OrderManager;

import menu.MenuDisplayingType;
import menu.MenuScreen;

import menuanimation.MenuAnimationFactory;

import app.jaldato.view.FavoriteAddressesView;
import menuviews.MenuAdditionalView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationPlayerObsolete;
import ru.zenrenix.taxophone.view.view.base.BaseMenuPanel;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

/**
 * Main menu panel; it receives the callbacks of every child view it hosts and moves them between
 * the main, crew-types and bottom containers as the displayed screen changes.
 */
public class MainMenuView2 extends BaseView implements
	AddressSelectionView.AddressSelectionListener,
	ExpandableButtonsView.ExpandableButtonsListener,
	CrewTypeSelectView.CrewTypeSelectListener,
	MenuOptionsView.MenuOptionsListener,
	MainMenuView.MainMenuListener,
	JaldaToView.JaldaToViewListener,
	JaldaToMenuView.JaldaToListener,
	RatingView.RatingListener, BaseMenuPanel.PanelListener,
	OrderPagerView.OrderPagerListener,
	MenuSelectRequirementsListView.RequirementsListener,
	MenuSelectPreOrderView.PreOrderListener,
	PreOrderView.PreOrderViewListener,
	SelectRequirementsView.SelectRequirementsListener,
	MenuCommentView.CommentListener,
	MenuTrackListView.TrackListListener,
	PhoneToDialView.PhoneToDialListener,
	FavoriteAddressesView.FavoriteAddressesListener,
	CrewGroupTypeView.CrewGroupTypeListener,
	ModeSelectView.ModeSelectListener,
	MenuFooterView.MenuFooterListener,
	MenuControlsView.MenuControlsListener,
	MenuBonusView.BonusListener,
	CodeInputView.CodeInputListener,
	MainMenuCallback,
	MenuPreScreenView.PreScreenListener,
	MenuComboAddressesView.ComboAddressesListener,
	OfferView.OfferListener,
	MainMenuContainerView.ContainerListener,
	InvoiceView.InvoiceListener {

	private MenuAdditionalView menuAdditionalView;
	private MenuFooterView menuFooterView;
	private ModeSelectView modeSelectView;
	/**
	 * Saved auction state, written back to the buttons view when returning from the AUCTION
	 * screen.
	 */
	private boolean auctionEnabled;
	private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
	private PreOrderView preOrderView;
	private SelectRequirementsView selectRequirementsView;
	private CodeInputView codeInputView;
	private MenuBonusView menuBonusView;
	private MainMenuContainerView mainMenuContainerView;
	private MenuAnimationFactory animationFactory;
	private AnimationQueuePlayer animationPlayer;
	private TransitionActions transitionActions;
	private MainMenuViewListener menuListener;
	private MenuDisplayingType displayingType;
	/**
	 * The screen being left; most transition steps below branch on it rather than on
	 * displayingType.
	 */
	private MenuDisplayingType previousDisplayingType;
	private ViewGroup overlayContainer;
	private ViewGroup crewTypesContainer;
	private InterceptableFrameLayout mainContainer;
	private ViewGroup headerContainer;
	private ViewGroup buttonsContainer;
	private AddressSelectionView addressSelectionView;
	private ExpandableButtonsView expandableButtonsView;
	private MenuControlsView menuControlsView;
	private CrewTypeSelectView crewTypeSelectView;
	private final io.reactivex.subjects.BehaviorSubject<Integer> valueSubject = io.reactivex.subjects.BehaviorSubject.create();

	// Steps run before and after the animated transitions between menu screens.
	private class ScreenTransitions {

		private void restoreMainScreen() {
			crewTypeSelectView.setVisibility(View.VISIBLE);
			expandableButtonsView.setVisibility(View.VISIBLE);
			addViewToContainer(R.id.main_view_container, addressSelectionView);
			if (animationFactory.needShowCrewTypes())
				addViewToContainer(R.id.crew_types_view_container, crewTypeSelectView);
			if (!isViewInContainer(R.id.bottom_view_container, expandableButtonsView)) {
				addViewToContainer(R.id.bottom_view_container, expandableButtonsView);
			}
			refreshMenu(true, true);
		}

		/**
		 * Brings up the code or bonus input screen. Outside classic mode it acts only in compact
		 * mode with an additional group; otherwise the call just stops animations and updates
		 * padding.
		 */
		private void showInputScreen(MenuDisplayingType type, View view) {
			// Running animations are stopped and padding is updated even when the screen turns out
			// to be already shown.
			stopActiveAnimations();
			updateMapPadding();
			// The input view is picked from the current displayingType, not from the type
			// argument.
			BaseView inputView = displayingType == MenuDisplayingType.BONUS_SELECT ? menuBonusView : codeInputView;
			if (isViewInContainer(R.id.main_view_container, inputView)) return;

			if (isNeedToUseAnimation()) {
				final Queue<AnimationStep> queue;
				final Queue<AnimationStep> mapQueue;
				if (OrderManager.getInstance().isClassicMode()) {
					// Clears leftover animation state on the buttons before the new queue animates
					// them.
					AnimationPlayerObsolete.resetViewState(buttonsContainer);
					queue = animationFactory.createMenuQueue(type, this::onInputScreenShown, this::hideAdditionalGroupForInput);
					mapQueue = animationFactory.createMapQueue();
				} else {
					if (!OrderManager.getInstance().isCompactMode() || !animationFactory.hasAdditionalGroup())
						return;
					mapQueue = animationFactory.createMapQueue();
					// Compact mode resizes the menu and hides the pre-order view instead of
					// collapsing buttons.
					queue = animationFactory.createMenuQueue(type,
						() -> updateMenuHeightForInput(MainMenuView2.this), this::hidePreOrderForInput);
				}
				animationPlayer.play(queue, mapQueue, transitionActions.createShowViewAction(view));
			} else
				addViewToContainer(R.id.main_view_container, view);
		}

		private void hideOverlay() {
			overlayContainer.setVisibility(View.GONE);
		}

		/**
		 * The inner view is set before the early return, so it is replaced even when the
		 * requirements screen is already shown.
		 */
		private void showRequirementsScreen(MenuDisplayingType type, View view) {
			stopActiveAnimations();
			updateMapPadding();
			selectRequirementsView.setInnerView(view);
			if (isViewInContainer(R.id.main_view_container, selectRequirementsView)) return;

			if (isNeedToUseAnimation()) {
				final Queue<AnimationStep> queue;
				final Queue<AnimationStep> mapQueue;
				if (OrderManager.getInstance().isClassicMode()) {
					AnimationPlayerObsolete.resetViewState(buttonsContainer);
					queue = animationFactory.createMenuQueue(type, this::onRequirementsScreenShown, this::hideAdditionalGroupForRequirements);
					// A visible overlay keeps the map in place; otherwise the overlay alpha is
					// reset and the map is moved.
					if (overlayContainer.getVisibility() == View.VISIBLE)
						mapQueue = animationFactory.createMapQueue();
					else {
						resetOverlayAlpha();
						mapQueue = animationFactory.createMapMoveQueue(true, null);
					}
				} else {
					if (!OrderManager.getInstance().isCompactMode() || !animationFactory.hasAdditionalGroup())
						return;
					mapQueue = animationFactory.createMapQueue();
					queue = animationFactory.createMenuQueue(type,
						() -> updateMenuHeightForRequirements(MainMenuView2.this), this::hidePreOrderForRequirements);
				}
				animationPlayer.play(queue, mapQueue, transitionActions.createSelectRequirementsAction());
			} else
				addViewToContainer(R.id.main_view_container, selectRequirementsView);
		}

		/**
		 * Map padding is recalculated only when leaving screens that changed it.
		 */
		private void resetAfterSubScreen() {
			mainContainer.removeAllViews();
			AnimationPlayerObsolete.resetViewState(headerContainer);
			AnimationPlayerObsolete.resetViewState(buttonsContainer);
			// Only these previous screens need new map padding after a sub-screen closes.
			if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
				|| previousDisplayingType == MenuDisplayingType.BECOME_DRIVER
				|| previousDisplayingType == MenuDisplayingType.OFFER)
				updateMapPadding();
			if (animationFactory.hasAdditionalGroup()) {
				expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Bus filtering is switched on before the early return, so it applies even when the crew
		 * screen is already open.
		 */
		private void showCrewSelection() {
			stopActiveAnimations();
			updateMapPadding();
			crewTypeSelectView.setNeedToFilterBuses(true);
			if (isViewInContainer(R.id.main_view_container, menuControlsView)) return;

			resetOverlayAlpha();
			AnimationPlayerObsolete.resetViewState(buttonsContainer);
			// Buttons collapse before the queues are built so the animation starts from the
			// collapsed layout.
			expandableButtonsView.collapseButtons();
			final Queue<AnimationStep> motionQueue = animationFactory.createMapMoveQueue(true, null);
			final Queue<AnimationStep> selectQueue = animationFactory.createMenuQueue(MenuDisplayingType.SELECTING_CREW, this::showCrewTypesAndButtons);
			animationPlayer.play(selectQueue, motionQueue, transitionActions.createSelectCrewAction());
		}

		private void restoreMainScreenAfterBack() {
			crewTypeSelectView.setVisibility(View.VISIBLE);
			expandableButtonsView.setVisibility(View.VISIBLE);
			addViewToContainer(R.id.main_view_container, addressSelectionView);
			// A fade-out that was cut short can leave the group partly transparent; full opacity
			// is restored here.
			if (animationFactory.hasAdditionalGroup() && expandableButtonsView.getAdditionalGroup().getAlpha() < 1.f) {
				expandableButtonsView.getAdditionalGroup().setAlpha(1.f);
			}
			if (animationFactory.needShowCrewTypes()) {
				// Added only when absent, so a second pass does not re-add the same view.
				if (!isViewInContainer(R.id.crew_types_view_container, crewTypeSelectView))
					addViewToContainer(R.id.crew_types_view_container, crewTypeSelectView);
			}
			// Crew choice is restored only when coming back from a bus or empty selection.
			if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
				|| previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)
				restoreCrewSelection();
			// Puts back the auction state saved before the auction screen.
			if (previousDisplayingType == MenuDisplayingType.AUCTION && expandableButtonsView != null)
				expandableButtonsView.setAuctionEnabled(auctionEnabled);
			crewTypeSelectView.getTopDivider().setVisibility(View.VISIBLE);
		}

		private void hideOverlayOnEnter() {
			overlayContainer.setVisibility(View.GONE);
		}

		private void hideOverlayOnFinish() {
			overlayContainer.setVisibility(View.GONE);
		}

		private void resetAfterOptionsScreen() {
			mainContainer.removeAllViews();
			AnimationPlayerObsolete.resetViewState(buttonsContainer);
			if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
				|| previousDisplayingType == MenuDisplayingType.PARTNER
				|| previousDisplayingType == MenuDisplayingType.BECOME_DRIVER
				|| previousDisplayingType == MenuDisplayingType.OFFER
				|| previousDisplayingType == MenuDisplayingType.FRAME_PARTNER)
				updateMapPadding();
			else if (previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
				|| previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
				|| previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME)
				expandableButtonsView.setMainButtonVisible(true);
		}

		/**
		 * Like restoreMainScreen, but the crew-types container is emptied when crew types are not
		 * shown and the bottom separator gets rounded corners.
		 */
		private void restoreMainScreenWithCorners() {
			if (animationFactory.needShowCrewTypes()) {
				crewTypeSelectView.setVisibility(View.VISIBLE);
			}
			expandableButtonsView.setVisibility(View.VISIBLE);
			addViewToContainer(R.id.main_view_container, addressSelectionView);
			if (animationFactory.needShowCrewTypes()) {
				addViewToContainer(R.id.crew_types_view_container, crewTypeSelectView);
			} else {
				clearContainer(R.id.crew_types_view_container);
			}
			if (animationFactory.needShowAdditionalGroupOnMain()) {
				expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
			// getDimension returns pixels; the value is cut to int for the corner radius.
			int radius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
			AnimationPlayerObsolete.setCornerRadius(expandableButtonsView.getBottomSeparator(), radius);
			expandableButtonsView.getBottomSeparator().setAlpha(1.f);
		}

		private void resetContainersAfterBack() {
			AnimationPlayerObsolete.resetViewState(headerContainer);
			AnimationPlayerObsolete.resetViewState(buttonsContainer);
			if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
				|| previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)
				restoreCrewSelection();
			if (previousDisplayingType == MenuDisplayingType.AUCTION && expandableButtonsView != null)
				expandableButtonsView.setAuctionEnabled(auctionEnabled);
		}

		/**
		 * Returning from comment, phone, code or bonus input re-shows the additional group
		 * prepared for animation before the height is measured.
		 */
		private void hideCrewTypesOnEnter() {
			crewTypeSelectView.setVisibility(View.GONE);
			if (animationFactory.hasAdditionalGroup()
				&& (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
				|| previousDisplayingType == MenuDisplayingType.ADDING_PHONE
				|| previousDisplayingType == MenuDisplayingType.CODE_INPUT
				|| previousDisplayingType == MenuDisplayingType.BONUS_SELECT)) {
				AnimationPlayerObsolete.prepareViewToShow(expandableButtonsView.getAdditionalGroup());
				expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
			updateMenuHeight();
		}

		private void showAdditionalGroupOnEnter() {
			if (animationFactory.hasAdditionalGroup()
				&& (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
				|| previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
				expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Prepares the pre-order view according to the screen being left. INVISIBLE still takes
		 * layout space, so the height measured below includes it.
		 */
		private void preparePreOrderOnEnter() {
			if (animationFactory.needShowPreOrderView()) {
				if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
					|| previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {
					AnimationPlayerObsolete.prepareViewToShow(preOrderView);
					preOrderView.setVisibility(View.VISIBLE);
				} else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
					// The crew-types container already holds the pre-order view here; it only
					// needs to be readied for the fade.
					preOrderView.setVisibility(View.INVISIBLE);
					AnimationPlayerObsolete.prepareViewToShow(crewTypesContainer);
				} else {
					preOrderView.setVisibility(View.INVISIBLE);
					addViewToContainer(R.id.crew_types_view_container, preOrderView);
				}
			}

			updateMapPadding();
			// Coming back from the invoice amount screen, the header and pre-order view are
			// readied and the pre-order view is put back if missing.
			if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
				AnimationPlayerObsolete.prepareViewToShow(headerContainer);
				AnimationPlayerObsolete.prepareViewToShow(preOrderView);
				if (!isViewInContainer(R.id.crew_types_view_container, preOrderView))
					addViewToContainer(R.id.crew_types_view_container, preOrderView);
			}
			// Height is measured only after the pre-order view is in place.
			updateMenuHeight();
			if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
				|| previousDisplayingType == MenuDisplayingType.ADDING_PHONE)
				AnimationPlayerObsolete.resetViewState(buttonsContainer);
		}

		private void showPreOrderView() {
			preOrderView.setVisibility(View.VISIBLE);
			preOrderView.refresh();
		}

		private void showPreOrderOnFinish() {
			if (animationFactory.needShowPreOrderView()) {
				// Showing and refreshing are posted to the view's message queue, so they run after
				// the current step finishes.
				preOrderView.post(this::showPreOrderView);
				if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
					|| previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {
					AnimationPlayerObsolete.resetViewState(preOrderView);
				} else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
					expandableButtonsView.setMainButtonVisible(false);
					addViewToContainer(R.id.crew_types_view_container, preOrderView);
				}
			} else
				clearContainer(R.id.crew_types_view_container);
		}

		/**
		 * These static helpers take the outer view explicitly so they can be passed as queue
		 * callbacks.
		 */
		private static void updateMenuHeightOf(MainMenuView2 view) {
			view.updateMenuHeight();
		}

		private void clearMainAndCrewTypes() {
			clearContainer(R.id.main_view_container);
			clearContainer(R.id.crew_types_view_container);
		}

		private void collapseButtonsOnFinish() {
			// Collapsing applies only in classic mode; the height is updated in every mode.
			if (OrderManager.getInstance().isClassicMode()) {
				expandableButtonsView.collapseButtons();
				if (animationFactory.hasAdditionalGroup()) {
					expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
				}
			}
			updateMenuHeight();
		}

		private void showButtonsOnly() {
			expandableButtonsView.setVisibility(View.VISIBLE);
			expandableButtonsView.setMainButtonVisible(true);
			expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
			clearContainer(R.id.main_view_container);
			clearContainer(R.id.crew_types_view_container);
		}

		private static void updateMenuHeightOnEnter(MainMenuView2 view) {
			view.updateMenuHeight();
		}

		/**
		 * Leaving pre-order switches animations back on and turns auction off.
		 */
		private void hidePreOrderView() {
			clearContainer(R.id.crew_types_view_container);
			AnimationPlayerObsolete.resetViewState(preOrderView);
			setNeedToUseAnimation(true);
			expandableButtonsView.setAuctionEnabled(false);
		}

		private void clearCrewTypesAndBottom() {
			clearContainer(R.id.crew_types_view_container);
			clearContainer(R.id.bottom_view_container);
		}

		private void hideCrewTypesDivider() {
			crewTypeSelectView.getTopDivider().setVisibility(View.INVISIBLE);
		}

		/**
		 * Resets the menu to the crews screen and clears the selected crew and crew type.
		 */
		private void returnToCrewsScreen() {
			clearContainer(R.id.main_view_container);
			AnimationPlayerObsolete.resetViewState(mainContainer);
			if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE)
				updateMapPadding();
			refreshCrewTypes();
			if (!isViewInContainer(R.id.crew_types_view_container, crewTypeSelectView))
				addViewToContainer(R.id.crew_types_view_container, crewTypeSelectView);
			if (!isViewInContainer(R.id.bottom_view_container, expandableButtonsView)) {
				// The additional group is hidden before the buttons view is put back, so it does
				// not show on the crews screen.
				expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
				addViewToContainer(R.id.bottom_view_container, expandableButtonsView);
			}
			overlayContainer.setVisibility(View.GONE);
			// With a listener set, onMenuReset is sent both before and after the crew state is
			// reset, then the crews screen is reported.
			if (menuListener != null)
				menuListener.onMenuReset();
			OrderManager.getInstance().resetSelectedCrew();
			OrderManager.getInstance().resetCrewType();
			if (menuListener != null) {
				menuListener.onMenuReset();
				menuListener.onMenuScreenOpened(MenuScreen.MAIN_SCREEN_CREWS);
			}
			if (crewTypeSelectView.getVisibility() != View.VISIBLE)
				crewTypeSelectView.setVisibility(View.VISIBLE);
			// Padding is updated again after the crew types view is made visible, since the
			// visible layout has changed.
			updateMapPadding();
		}

		private void clearCrewTypesAndBottomOnEnter() {
			clearContainer(R.id.crew_types_view_container);
			clearContainer(R.id.bottom_view_container);
		}

		private static void updateMenuHeightOnFinish(MainMenuView2 view) {
			view.updateMenuHeight();
		}

		/**
		 * Only compact mode keeps the pre-order view in the crew-types container.
		 */
		private void clearPreOrderInCompactMode() {
			if (OrderManager.getInstance().isCompactMode()) {
				clearContainer(R.id.crew_types_view_container);
				AnimationPlayerObsolete.resetViewState(preOrderView);
			}
		}

		private void clearCrewTypesAndBottomOnFinish() {
			clearContainer(R.id.crew_types_view_container);
			clearContainer(R.id.bottom_view_container);
		}

		private void clearBottomIfNotKept() {
			// The bottom view stays when the factory asks to keep it.
			if (!animationFactory.needKeepBottomView())
				clearContainer(R.id.bottom_view_container);
		}

		private void clearCrewTypes() {
			clearContainer(R.id.crew_types_view_container);
		}

		private void onInputScreenShown() {
			expandableButtonsView.collapseButtons();
			expandableButtonsView.setMainButtonVisible(true);
			updateMenuHeight();
		}

		private void hideAdditionalGroupForInput() {
			expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
		}

		private static void updateMenuHeightForInput(MainMenuView2 view) {
			view.updateMenuHeight();
		}

		private void hidePreOrderForInput() {
			preOrderView.setVisibility(View.GONE);
		}

		private void onRequirementsScreenShown() {
			expandableButtonsView.collapseButtons();
			expandableButtonsView.setMainButtonVisible(true);
			updateMenuHeight();
		}

		private void hideAdditionalGroupForRequirements() {
			expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
		}

		private static void updateMenuHeightForRequirements(MainMenuView2 view) {
			view.updateMenuHeight();
		}

		private void hidePreOrderForRequirements() {
			preOrderView.setVisibility(View.GONE);
		}

		private void showCrewTypesAndButtons() {
			// Both views start fully transparent so the following animation steps can fade them
			// in.
			crewTypeSelectView.setAlpha(0.f);
			if (animationFactory.needShowCrewTypes()) {
				if (!isViewInContainer(R.id.crew_types_view_container, crewTypeSelectView))
					addViewToContainer(R.id.crew_types_view_container, crewTypeSelectView);
			}
			expandableButtonsView.setAlpha(0.f);
			if (!isViewInContainer(R.id.bottom_view_container, expandableButtonsView))
				addViewToContainer(R.id.bottom_view_container, expandableButtonsView);
		}
	}
}
