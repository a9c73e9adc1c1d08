/*
 * Orders messages newest first by swapping the arguments to compareValues on date; for dates 5 and
 * 3, the 5 comes first.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.MessageModel

import java.util.Comparator

import kotlin.comparisons.compareValues

class MessagesSheetDateDescendingComparator() : Comparator<MessageModel> {
  public override fun compare(a: MessageModel, b: MessageModel): Int =
      compareValues(b.date, a.date)
}
