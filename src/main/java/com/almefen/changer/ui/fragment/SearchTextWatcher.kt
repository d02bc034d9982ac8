package com.almefen.changer.ui.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

/**
 * Narrows the voice grid to the celebrities whose name or keyword contains the typed text, ignoring
 * case; the delete button shows while there is text.
 */
class SearchTextWatcher(
    private val fragment: RecordFragmentVF,
    private val input: EditText?,
    private val deleteButton: ImageView?
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val text = input?.text?.toString()?.trim() ?: ""
        deleteButton?.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        val all = fragment.viewModel.getAll().value ?: return
        val adapter = fragment.searchResultAdapter ?: return
        adapter.dataList = all.filter {
            text.isEmpty() || it.celebrityName?.contains(text, true) == true ||
                    it.celebrityKeyword?.contains(text, true) == true
        }
        adapter.notifyDataSetChanged()
    }
}
