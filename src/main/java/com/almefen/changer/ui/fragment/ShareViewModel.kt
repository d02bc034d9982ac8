/*
 * Empty ViewModel that the share fragment creates in onCreate.
 */
package com.almefen.changer.ui.fragment

import androidx.lifecycle.ViewModel

class ShareViewModel : ViewModel() {
}
