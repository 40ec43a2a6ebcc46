/*
 * Builds a card entry form with four fields (number, holder, expiry, CVV) from an inflated layout,
 * and passes edits to one optional Listener. The constructor inflates the layout first and then
 * wires each field. Number and date go through mask formatters, whose callbacks forward the
 * formatted text. Holder and CVV forward raw text from TextWatchers. Each field's remove button
 * empties that field, focuses it and opens the keyboard, and setFieldsEnabled turns all edits and
 * remove buttons on or off together.
 */
package app.cardinput

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import routing.MaskFactory
import app.mask.MaskListener
import app.mask.parser.UnderscoreDigitSlotsParser
import app.route.BaseRouteController
import app.route.RouteController

class CardInputView : BaseView {
    interface Listener {
        fun onActionDone()
        fun onDateChanged(newValue: String)
        fun onCvvChanged(newValue: String)
        fun onHolderChanged(newValue: String)
        fun onCardNumberChanged(newValue: String)
    }

    /**
     * Every callback reads this at call time, so it can be assigned after construction. While it
     * is null, changes are dropped.
     */
    var listener: Listener? = null

    /**
     * These lookups run on first access, so none may be touched before initViews has inflated the
     * layout into this view, or the lookup finds nothing.
     */
    private val card_number_layout by lazy { findViewById<TextInputLayout>(R.id.card_number_layout) }
    private val card_holder_layout by lazy { findViewById<TextInputLayout>(R.id.card_holder_layout) }
    private val card_date_layout by lazy { findViewById<TextInputLayout>(R.id.card_date_layout) }
    private val card_cvv_layout by lazy { findViewById<TextInputLayout>(R.id.card_cvv_layout) }
    private val card_number_edit by lazy { findViewById<EditText>(R.id.card_number_edit) }
    private val card_holder_edit by lazy { findViewById<EditText>(R.id.card_holder_edit) }
    private val card_date_edit by lazy { findViewById<EditText>(R.id.card_date_edit) }
    private val card_cvv_edit by lazy { findViewById<EditText>(R.id.card_cvv_edit) }
    private val card_number_remove by lazy { findViewById<View>(R.id.card_number_remove) }
    private val card_holder_remove by lazy { findViewById<View>(R.id.card_holder_remove) }
    private val card_date_remove by lazy { findViewById<View>(R.id.card_date_remove) }
    private val card_cvv_remove by lazy { findViewById<View>(R.id.card_cvv_remove) }

    constructor(context: Context) : super(context) {
        initViews()
    }

    /**
     * Inflation must come first because every setup step below reads the lazy views, and attaching
     * to this view as root makes them findable.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.add_card_app_type_view, this, true)
        setupCardNumberField()
        setupHolderField()
        setupDateField()
        setupCvvField()
        setRemoveListeners()
    }

    private fun setRemoveListeners() {
        card_number_remove.setOnClickListener { _ -> clearCardNumber() }
        card_holder_remove.setOnClickListener { _ -> clearCardHolder() }
        card_date_remove.setOnClickListener { _ -> clearCardDate() }
        card_cvv_remove.setOnClickListener { _ -> clearCardCvv() }
    }

    /**
     * Setting null text empties the field, and its change callbacks then run as for any edit.
     * Focus is requested before showKeyboard so the keyboard targets this field.
     */
    private fun clearCardNumber() {
        card_number_edit.setText(null)
        card_number_edit.requestFocus()
        showKeyboard(card_number_edit)
    }

    /**
     * The holder watcher then reports an empty string to onHolderChanged.
     */
    private fun clearCardHolder() {
        card_holder_edit.setText(null)
        card_holder_edit.requestFocus()
        showKeyboard(card_holder_edit)
    }

    private fun clearCardDate() {
        card_date_edit.setText(null)
        card_date_edit.requestFocus()
        showKeyboard(card_date_edit)
    }

    /**
     * The CVV watcher then reports an empty string to onCvvChanged.
     */
    private fun clearCardCvv() {
        card_cvv_edit.setText(null)
        card_cvv_edit.requestFocus()
        showKeyboard(card_cvv_edit)
    }

    private fun setupCardNumberField() {
        card_number_layout.hint = context.getText(R.string.add_card_number_hint)

        // The pattern has sixteen underscores in four groups of four, separated by hyphens.
        val numberSlots = UnderscoreDigitSlotsParser().parse("____-____-____-____")
        val numberFormatter = RouteController(MaskFactory.create(numberSlots))
        numberFormatter.attachTo(card_number_edit)
        numberFormatter.listener = object : MaskListener {
            override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                return false
            }

            // The listener receives the text the formatter reports after a change, which is the
            // masked form and not the raw typed characters.
            override fun afterTextChanged(formatter: BaseRouteController, newFormattedText: String) {
                listener?.onCardNumberChanged(newFormattedText)
            }
        }
    }

    private fun setupCvvField() {
        card_cvv_layout.hint = context.getText(R.string.add_card_cvv_hint)
        (card_cvv_edit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The listener gets the whole current text on every change, not just the changed span.
            // The before and after hooks stay empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onCvvChanged(s.toString())
            }
        })
        // Only IME_ACTION_DONE is consumed by returning true, and other actions fall through to
        // default handling. On Done the listener is notified first, then focus is cleared and the
        // keyboard hidden.
        card_cvv_edit.setOnEditorActionListener { _, actionId, _ ->
            var consume = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener?.onActionDone()
                card_cvv_edit.clearFocus()
                hideKeyboard(card_cvv_edit)
                consume = true
            }
            consume
        }
    }

    private fun setupDateField() {
        card_date_layout.hint = context.getText(R.string.add_card_date_hint)
        // The pattern has two groups of two underscores separated by a slash.
        val dateSlots = UnderscoreDigitSlotsParser().parse("__/__")
        val dateFormatter = RouteController(MaskFactory.create(dateSlots))
        dateFormatter.attachTo(card_date_edit)
        dateFormatter.listener = object : MaskListener {
            override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                return false
            }

            // As with the card number, the masked text is forwarded, so the listener sees the
            // slash form.
            override fun afterTextChanged(formatter: BaseRouteController, newFormattedText: String) {
                listener?.onDateChanged(newFormattedText)
            }
        }
    }

    private fun setupHolderField() {
        card_holder_layout.hint = context.getText(R.string.fragment_add_card_owner_hint)
        card_holder_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The raw text is forwarded on each change, with no mask, so any characters typed
            // reach the listener unchanged.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onHolderChanged(s.toString())
            }
        })
    }

    /**
     * Left empty, so clearing content here does not reset any field or notify the listener.
     */
    override fun onContentCleared() {

    }

    /**
     * Each remove button gets both isClickable and isEnabled, so it cannot start a clear while its
     * edit is disabled.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        card_number_edit.isEnabled = enabled
        card_holder_edit.isEnabled = enabled
        card_date_edit.isEnabled = enabled
        card_cvv_edit.isEnabled = enabled
        card_number_remove.isClickable = enabled
        card_number_remove.isEnabled = enabled
        card_holder_remove.isClickable = enabled
        card_holder_remove.isEnabled = enabled
        card_date_remove.isClickable = enabled
        card_date_remove.isEnabled = enabled
        card_cvv_remove.isClickable = enabled
        card_cvv_remove.isEnabled = enabled
    }
}
