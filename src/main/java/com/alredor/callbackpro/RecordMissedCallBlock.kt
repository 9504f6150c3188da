package com.alredor.callbackpro

/**
 * 부재중전화 기록 작업을 담당하는 Block
 */
class RecordMissedCallBlock(
    private val service: CallbackService,
    private val number: String
) {
    /**
     * SendMissedCallTask runs this on the main dispatcher, only after the send completes without
     * throwing.
     */
    suspend fun invoke() {
        service.showMissedCallSentNotification(number)
    }
}
