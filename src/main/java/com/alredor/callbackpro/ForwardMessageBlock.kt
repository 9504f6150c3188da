package com.alredor.callbackpro

/**
 * 메시지를 서비스에 넘겨 처리하는 Block
 */
class ForwardMessageBlock(
    private val service: CallbackService,
    private val message: String
) {
    /**
     * Defers the forward until invoke is called; the message is fixed at construction.
     */
    suspend fun invoke() {
        service.forwardMessage(message)
    }
}
