/*
 * Clears the given search field when it is tapped. A null field makes the tap do nothing.
 */
package com.almefen.changer.ui.fragment

import android.view.View
import android.widget.EditText

/**
 * Empties the voice search input.
 */
class SearchDeleteClickListener(private val input: EditText?) : View.OnClickListener {
    override fun onClick(v: View?) {
        input?.setText("")
    }
}
