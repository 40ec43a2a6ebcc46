/*
 * Shows the list of selectable languages in a self-inflating custom view holding a RecyclerView.
 * showLanguages builds a fresh adapter each call, lays the items out vertically, and forwards the
 * selected position to the given listener. setupTopBar sets a fixed localised title, a visible
 * back button and white backgrounds, and routes clicks to an optional ActionCallback.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife


import base.ActionCallback

import lang.LangView

import topbar.BackgroundType

import models.LanguageItem
import adapters.LanguageAdapter

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SelectLangView(context: Context) : BaseView(context), LangView {

    @BindView(R.id.languagesRecyclerView)
    lateinit var languagesRecyclerView: RecyclerView

    init {
        initView()
    }

    override fun onViewReady() {

    }

    override fun setupTopBar(topBarView: TopBarView, clickListener: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisible(true, false)
        topBarView.resetRightButton()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.setClickListener { onNavigationClick(clickListener, it) }
        topBarView.title = topBarView.context.getString(R.string.activity_select_lang_title)
        topBarView.setUpLayout()
    }

    /**
     * Each call replaces the adapter and layout manager, so the previous list and its selection
     * listener are dropped. The int handed to selectListener is exactly the position the adapter
     * reports, unchanged.
     */
    override fun showLanguages(list: List<LanguageItem>, selectListener: (Int) -> Unit) {
        val adapter = LanguageAdapter()
        adapter.setOnItemSelected { position -> onLanguageSelected(selectListener, position) }
        // LinearLayoutManager built from a context alone uses vertical orientation, so the
        // languages stack top to bottom.
        languagesRecyclerView.layoutManager = LinearLayoutManager(context)
        languagesRecyclerView.adapter = adapter
        // Items are set only after the adapter is attached, so refreshItems updates a list the
        // RecyclerView is already displaying.
        adapter.setItems(list)
        adapter.refreshItems()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_select_lang_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * If clickListener is null, top bar clicks are ignored because of the ?. call.
     */
    private fun onNavigationClick(clickListener: ActionCallback?, view: View) {
        clickListener?.call()
    }

    private fun onLanguageSelected(selectListener: (Int) -> Unit, position: Int) {
        selectListener.invoke(position)
    }

}
