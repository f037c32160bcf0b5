/*
 * Blank defaults mean a default instance counts as signed out.
 */
package com.melririo.welfare.data

/** 一次登录会话。 */
data class Session(
    val baseUrl: String = "",
    val token: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val since: Long = 0,
) {
    /**
     * Both token and user id must be non-blank, and whitespace-only values count as blank.
     */
    val signedIn: Boolean get() = token.isNotBlank() && userId.isNotBlank()
}
