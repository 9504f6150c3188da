package com.alredor.callbackpro

/**
 * OFFHOOK 상태 처리 중 오류 발생 시 오류 보고
 * @param throwable 발생 예외
 */
suspend fun offHookErrorReport(throwable: Exception) {
    // Reporting is skipped if there is no error reporter; null messages become "Unknown error".
    CallbackService.errorReporter?.reportError(
        "CallbackService.handleOffHookState",
        throwable.message ?: "Unknown error",
        throwable.stackTraceToString()
    )
}
