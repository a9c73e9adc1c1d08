package com.milerel.hiku.app.network

/** 验证码校验结果。success 表示验证码通过；tempToken 为可选的临时令牌。 */
data class CodeData(val success: Boolean, val tempToken: String? = null)
