/*
 * Turns a per-message key function into an index lookup; an out-of-range index throws from
 * List.get.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.MessageModel

class MessagesSheetItemsKeyLookup(
  private val key: Function1<MessageModel, Any?>,
  private val items: List<MessageModel>
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
