/*
 * Returns the fragment's arguments Bundle on each call, and throws IllegalStateException when
 * there is none.
 */
package com.almefen.changer.ui.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment

class FragmentArgsProvider(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle = fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
