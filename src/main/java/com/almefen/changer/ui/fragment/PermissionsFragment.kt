package com.almefen.changer.ui.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs

import com.almefen.changer.R

/** Request code for permissions */
internal const val PERMISSIONS_REQUEST_CODE = 10

/** Permissions required to make the app work */
internal val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * This [Fragment] requests permissions and, once granted, it will navigate to the next fragment
 */
class PermissionsFragment : Fragment() {
    /**
     * selectedModel is passed on to the record screen whichever path navigates there.
     */
    private val args: PermissionsFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Navigate right away if all permissions are granted, otherwise request them
        when {
            // This runs in onCreate, before any view exists, so a user who already granted
            // everything never sees this fragment's UI.
            hasPermissions(requireContext()) -> {
                // Take the user to the record screen when permission is granted
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(PermissionsFragmentDirections.actionToRecord(args.selectedModel))
            }
            else -> requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results carrying any other request code are ignored here.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An interrupted request delivers empty arrays, which grant nothing.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Navigation.findNavController(
                        requireActivity(), R.id.fragment_container
                ).navigate(PermissionsFragmentDirections.actionToRecord(args.selectedModel))
            } else {
                // On denial the user stays on this fragment and nothing asks again.
                Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {

        /** Convenience method used to check if all permissions required by this app are granted */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            // Every entry in PERMISSIONS_REQUIRED must be granted; if any one is missing, the
            // whole array is requested.
            ContextCompat.checkSelfPermission(
                    context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
