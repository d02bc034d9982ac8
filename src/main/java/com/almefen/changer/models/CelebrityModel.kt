/*
 * Holds one celebrity voice entry, with its lock and new flags stored as integers where only 1
 * counts as true, and turns the avatar value into a path an image loader can open.
 */
package com.almefen.changer.models

import com.almefen.changer.utils.GiftUtils
import java.io.File
import java.io.Serializable

class CelebrityModel : Serializable {
    var voiceFontName: String? = null
    var celebrityId = 0
    var celebrityName: String? = null
    var celebrityAvatar: String? = null
    var celebrityKeyword: String? = null
    var isLock = 0
    var isNew = 0
    var deploymentId: String? = null
    var score = 0

    val celebrityAvatarPath: String
        get() {
            // Requires celebrityAvatar to be non-null; for "img/a b.png" the last segment is "a
            // b.png", which loads from assets/avatars when GiftUtils marks it as a bundled file,
            // and otherwise the full string is used with spaces encoded as %20.
            val split = celebrityAvatar!!.split(File.separator.toRegex()).toTypedArray()
            val fileName = split[split.size - 1]
            return if (GiftUtils.isAssetsFile(fileName))
                "file:///android_asset/avatars/$fileName"
            else
                celebrityAvatar!!.replace(" ", "%20")
        }

    val isLocked: Boolean
        get() {
            return isLock == 1
        }

    val isNewItem: Boolean
        get() {
            return isNew == 1
        }
}
