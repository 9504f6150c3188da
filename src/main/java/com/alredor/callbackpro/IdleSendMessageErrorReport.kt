package com.alredor.callbackpro

/**
 * IDLE 상태 메시지 전송 중 오류 발생 시 오류 보고
 * @param throwable 발생 예외
 */
suspend fun idleSendMessageErrorReport(throwable: Exception) {
    // Does nothing without an error reporter; a null message becomes "Unknown error".
    CallbackService.errorReporter?.reportError(
        "CallbackService.handleIdleState.sendMessage",
        throwable.message ?: "Unknown error",
        throwable.stackTraceToString()
    )
}
