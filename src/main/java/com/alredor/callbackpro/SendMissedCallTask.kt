/*
 * Sends one missed-call reply and records it. It prunes week-old history, then uses Kakao Alimtalk
 * when it is enabled and both a template code and a profile ID are set. Otherwise it sends the
 * configured missed-call text through CallbackService's static helpers, with or without media. It
 * then adds a "missed_call" history entry, which is what MissedCallCheckTask checks to block
 * repeats, and shows a notification on the main dispatcher.
 */
package com.alredor.callbackpro

import android.util.Log
import app.api.SmsHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 부재중 전화 메시지 전송 작업을 담당하는 Task
 */
class SendMissedCallTask(
    private val number: String,
    private val kakaoEnabled: Boolean,
    private val templateCode: String,
    private val profileId: String,
    private val messageType: String,
    private val service: CallbackService
) {
    suspend fun invoke() {
        try {
            // smsHistoryStore 정리
            CallbackService.smsHistoryStore?.removeOlderThanWeek()
            
            Log.d("CallbackService", "부재중 메시지 전송 시작 - number: $number, kakaoEnabled: $kakaoEnabled, templateCode: $templateCode, profileId: $profileId, messageType: $messageType")
            
            // 카카오 알림톡 또는 문자 메시지 전송
            if (kakaoEnabled && templateCode.isNotEmpty() && profileId.isNotEmpty()) {
                val success = service.sendKakaoAlimtalk(number, templateCode, profileId, messageType, "MISS_END")
                if (success) {
                    Log.d("CallbackService", "카카오 알림톡 전송 완료 - number: $number")
                } else {
                    Log.e("CallbackService", "카카오 알림톡 전송 실패 - number: $number")
                }
            } else {
                // 문자 메시지 전송 (첨부 파일이 있으면 함께 전송)
                if (!CallbackService.missedCallMediaPaths.isNullOrEmpty()) {
                    CallbackService.sendMessageWithMedia(service, number, CallbackService.missedCallTitle, CallbackService.missedCallMessage, CallbackService.missedCallMediaPaths)
                } else {
                    CallbackService.sendMessage(service, number, CallbackService.missedCallTitle, CallbackService.missedCallMessage, null)
                }
                Log.d("CallbackService", "부재중 메시지 전송 완료 - number: $number")
            }
            
            // 로컬 이력 저장
            val messageHistory = SmsHistory(
                System.currentTimeMillis().toString(),
                System.currentTimeMillis(),
                number,
                CallbackService.missedCallMessage,
                "missed_call"
            )
            // With no store, nothing is recorded, so the duplicate check never blocks this number.
            CallbackService.smsHistoryStore?.add(messageHistory)
            
            // 부재중 전화 기록은 메인 디스패처에서 처리
            withContext(Dispatchers.Main) {
                // Notification work is switched to the main thread, even though this task runs on
                // IO.
                RecordMissedCallBlock(service, number).invoke()
            }
        } catch (e: Exception) {
            Log.e("CallbackService", "부재중 메시지 전송 실패: ${e.message}", e)
            CallbackService.errorReporter?.reportError(
                methodName = "CallbackService.sendMissedCallMessage.sendMMS",
                errorMessage = e.message ?: "Unknown error",
                stackTrace = e.stackTraceToString()
            )
        }
    }
}
