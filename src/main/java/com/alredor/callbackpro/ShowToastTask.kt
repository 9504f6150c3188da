/*
 * Shows the given message as a toast through CallbackService.
 */
package com.alredor.callbackpro

/**
 * 메시지를 토스트로 표시
 */
suspend fun showToastTask(service: CallbackService, message: String) {
    CallbackService.showToast(service, message)
}
