/*
 * The release manifest (update-android.json) as the release host publishes it: the build's
 * versionCode and version name, release notes, the file's size in bytes and its file name or URL.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val versionCode: Int = 0,
    val version: String = "",
    val notes: String = "",
    val size: Long = 0L,
    val file: String = "",
) {
    /** A manifest without a version code or a file offers nothing to install. */
    val usable: Boolean get() = versionCode > 0 && file.isNotBlank()
}
