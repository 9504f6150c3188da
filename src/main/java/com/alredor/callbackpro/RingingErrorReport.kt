package com.alredor.callbackpro

/**
 * RINGING 상태 처리 중 오류 발생 시 오류 보고
 * @param throwable 발생 예외
 */
suspend fun ringingErrorReport(throwable: Exception) {
    // Nothing is sent without an error reporter; a null message becomes "Unknown error".
    CallbackService.errorReporter?.reportError(
        "CallbackService.handleRingingState",
        throwable.message ?: "Unknown error",
        throwable.stackTraceToString()
    )
}
