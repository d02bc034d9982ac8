@file:JvmName("PermissionsFragmentKt")

package com.almefen.changer.ui.fragment

import android.Manifest

/** Request code for permissions */
internal const val PERMISSIONS_REQUEST_CODE = 10

/** Permissions required to make the app work */
internal val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
