/*
 * Reports a failed download by calling the callback with a null title.
 */
package com.milerel.hiku.app.ui.screens

internal fun reportDownloadFailed(onDone: (String?) -> Unit) { onDone(null) }
