/*
 * Orders idea replies by ascending createdAt, using the field's natural ordering.
 */
package com.milerel.hiku.app.network

import java.util.Comparator

class IdeaReplyCreatedAtComparator :
    Comparator<ApiService.IdeaItem.IdeaReply> {
    override fun compare(
        a: ApiService.IdeaItem.IdeaReply,
        b: ApiService.IdeaItem.IdeaReply
    ): Int = compareValues(a.createdAt, b.createdAt)
}
