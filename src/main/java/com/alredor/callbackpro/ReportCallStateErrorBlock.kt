package com.alredor.callbackpro

/**
 * 통화 상태 변경 리스너 에러 처리를 담당하는 Block
 */
class ReportCallStateErrorBlock(
    private val exception: Exception
) {
    suspend fun invoke() {
        // A null exception message is reported as "Unknown error"; nothing happens without
        // errorReporter.
        CallbackService.errorReporter?.reportError(
            methodName = "CallbackService.onCallStateChanged",
            errorMessage = exception.message ?: "Unknown error",
            stackTrace = exception.stackTraceToString()
        )
    }
}
