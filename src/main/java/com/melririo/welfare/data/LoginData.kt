package com.melririo.welfare.data

import kotlinx.serialization.Serializable

// 子对象：解析到内部的 data 对象中的具体字段
@Serializable
data class LoginData(
    val userId: String = "",
    val authToken: String = ""
)
