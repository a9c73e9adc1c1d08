package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

import java.util.Comparator

// ── Idea sorting comparators ────────────────────────────────────────────────

internal val CreatedAtAscending = Comparator<ApiService.IdeaItem> { a, b ->
    compareValues(a.createdAt, b.createdAt)
}
