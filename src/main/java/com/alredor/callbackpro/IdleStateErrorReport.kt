package com.alredor.callbackpro

/**
 * CallbackService IDLE 상태 처리 중 오류 발생 시 오류 보고
 * @param throwable 발생 예외
 */
suspend fun idleStateErrorReport(throwable: Exception) {
    // No report without an error reporter; a missing message becomes "Unknown error".
    CallbackService.errorReporter?.reportError(
        "CallbackService.handleIdleState",
        throwable.message ?: "Unknown error",
        throwable.stackTraceToString()
    )
}
