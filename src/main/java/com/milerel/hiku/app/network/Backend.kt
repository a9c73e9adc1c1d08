package com.milerel.hiku.app.network

/**
 * Points a backend host the code names ("https://www.<host>.example") at the base URL in the
 * system property "hiku.backend", e.g. http://127.0.0.1:8080; unset, the URL stays as it is.
 */
fun backendUrl(url: String): String =
    System.getProperty("hiku.backend")?.let { url.replaceFirst(Regex("^https://www\\.[a-z0-9-]+\\.example"), it.trimEnd('/')) } ?: url
