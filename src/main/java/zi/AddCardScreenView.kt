package zi

import app.cardinput.CardInputView
import app.cardinput.GestureHandler
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The add-card screen as its presenter drives it: the card form or the gate's page, errors, the button. */
interface AddCardScreenView {
    fun setupTopBar(topBarView: TopBarView, action: ActionCallback?, title: String)
    fun setAppTypeListener(listener: CardInputView.Listener)
    fun setAddCardAppEnabled(enabled: Boolean)
    fun showWebPage(url: String?, listener: GestureHandler.Listener)
    fun showActionButton(text: String, visible: Boolean, clickHandler: () -> Unit)
    fun setActionButtonState(enabled: Boolean)
    fun hideAddCardButton()
    fun setWaitVisible(visible: Boolean)
    fun setErrorVisible(visible: Boolean)
    fun showError(text: String, actionText: String?, action: (() -> Unit)?)
    fun hideError()
}
