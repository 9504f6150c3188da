package com.alredor.callbackpro

/**
 * 부재중 전화 처리 중 오류 발생 시 오류 보고
 * @param throwable 발생 예외
 */
suspend fun missedCallErrorReport(throwable: Exception) {
    // Skipped when no error reporter is set; null messages become "Unknown error".
    CallbackService.errorReporter?.reportError(
        "CallbackService.handleIdleState.missedCall",
        throwable.message ?: "Unknown error",
        throwable.stackTraceToString()
    )
}
