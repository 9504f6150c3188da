/*
 * Sends a notification-update exception to the shared error reporter, using "Unknown error" for a
 * null message, and does nothing without a reporter.
 */
package com.alredor.callbackpro

/**
 * 알림 업데이트 에러 처리를 담당하는 Block
 */
class ReportNotificationErrorBlock(
    private val exception: Exception
) {
    suspend fun invoke() {
        CallbackService.errorReporter?.reportError(
            methodName = "CallbackService.updateNotification",
            errorMessage = exception.message ?: "Unknown error",
            stackTrace = exception.stackTraceToString()
        )
    }
}
