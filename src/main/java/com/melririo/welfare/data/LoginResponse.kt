/*
 * Serializable response wrapper: a missing status becomes an empty string, and missing data
 * becomes null.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val status: String = "",
    val data: LoginData? = null // 核心：这里挂载内层的 data 模型
)
