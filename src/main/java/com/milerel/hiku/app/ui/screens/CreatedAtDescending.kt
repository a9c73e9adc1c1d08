/*
 * Orders ideas newest first by comparing createdAt with the arguments swapped.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

import java.util.Comparator

internal val CreatedAtDescending = Comparator<ApiService.IdeaItem> { a, b ->
    compareValues(b.createdAt, a.createdAt)
}
