package com.milerel.hiku.app

object AuthRepository {
    suspend fun syncLanguage(lang: String) = language(lang)
}
