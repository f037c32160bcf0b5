/*
 * One subscription as subscriptions.get returns it: the signed-in user's view of a room, with its
 * unread count, alert flag and mention counters. Defaults let missing JSON keys still decode.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val rid: String = "",
    val t: String = "c",
    val name: String = "",
    val fname: String? = null,
    val unread: Int? = null,
    val alert: Boolean? = null,
    val userMentions: Int? = null,
    val groupMentions: Int? = null,
    val open: Boolean? = null,
)
