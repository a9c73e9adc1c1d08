/*
 * Posts an idea with the current category and sets showSuccess on success. On failure it writes
 * the exception message to submitError, and a message-less exception writes null. The finally
 * block resets isSubmitting in every case.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.network.ApiService

internal suspend fun submitIdea(
    title: String,
    description: String,
    category: MutableState<String>,
    showSuccess: MutableState<Boolean>,
    submitError: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
) {
    fun readCategory(): String = category.value
    fun writeShowSuccess(v: Boolean) { showSuccess.value = v }
    fun writeSubmitError(v: String?) { submitError.value = v }
    fun writeIsSubmitting(v: Boolean) { isSubmitting.value = v }
    try { ApiService.postIdea(title, description, readCategory()); writeShowSuccess(true) }
    catch (e: Exception) { writeSubmitError(e.message) }
    finally { writeIsSubmitting(false) }
}
