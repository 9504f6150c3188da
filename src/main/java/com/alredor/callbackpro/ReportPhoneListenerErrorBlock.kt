package com.alredor.callbackpro

/**
 * 전화 상태 리스너 설정 에러 처리를 담당하는 Block
 */
class ReportPhoneListenerErrorBlock(
    private val exception: Exception
) {
    suspend fun invoke() {
        // The tag names setupPhoneStateListener as the source; this does nothing when
        // errorReporter is null.
        CallbackService.errorReporter?.reportError(
            methodName = "CallbackService.setupPhoneStateListener",
            errorMessage = exception.message ?: "Unknown error",
            stackTrace = exception.stackTraceToString()
        )
    }
}
