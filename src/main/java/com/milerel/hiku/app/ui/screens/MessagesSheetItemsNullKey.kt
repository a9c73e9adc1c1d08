/*
 * Supplies the same null key for every message, whatever its contents.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.MessageModel

object MessagesSheetItemsNullKey : Function1<MessageModel, Void?> {
  public override fun invoke(item: MessageModel): Void? = null
}
