/*
 * Adapts a per-message content-type function to an index-based lookup; an out-of-range index
 * throws from List.get.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.MessageModel

class MessagesSheetItemsContentTypeLookup(
  private val contentType: Function1<MessageModel, Any?>,
  private val items: List<MessageModel>
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
