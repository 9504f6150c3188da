/*
 * Decides whether one caller gets a missed-call reply and then starts it. It checks membership
 * through the shared error reporter and, if duplicate prevention is on, skips numbers the shared
 * SMS history says were already sent a "missed_call" today. It then reads the Kakao settings from
 * the service and runs SendMissedCallTask on the IO dispatcher. When membership fails, it shows an
 * expiry notification and sends an expiry notice instead. Exceptions are logged and reported, not
 * rethrown.
 */
package com.alredor.callbackpro

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 부재중 전화 체크 및 전송 작업을 담당하는 Task
 */
class MissedCallCheckTask(
    private val number: String,
    private val service: CallbackService
) {
    suspend fun invoke() {
        try {
            // A missing errorReporter counts as no membership, so the expired branch runs and
            // nothing is sent.
            val isValidMembership = CallbackService.errorReporter?.checkMembership() ?: false
            
            if (isValidMembership) {
                // 중복 발송 방지 체크
                if (CallbackService.isPreventDuplicateSending) {
                    // With no smsHistoryStore this yields false, so sending goes ahead.
                    val wasSentRecently = CallbackService.smsHistoryStore?.let { !it.isNotSentToday(number, "missed_call") } ?: false
                    // Returning here means no settings are read, no message is sent and no history
                    // entry is added.
                    if (wasSentRecently) {
                        Log.d("CallbackService", "$number 에게 missed_call 메시지는 오늘 이미 발송되었습니다.")
                        return
                    }
                } else {
                    Log.d("CallbackService", "중복 발송 방지가 비활성화되어 있어 발송 제한을 무시합니다.")
                }
                
                // 카카오 설정 가져오기
                val kakaoSettings = service.loadKakaoSettings()
                // Only the exact value "Y" enables Kakao. Missing template or profile keys become
                // "", which SendMissedCallTask treats as a reason to send a text message instead.
                val kakaoEnabled = kakaoSettings["kakaoMissedCallEnabled"] == "Y"
                val templateCode = kakaoSettings["kakaoMissedCallTemplateCode"] ?: ""
                val profileId = kakaoSettings["kakaoMissedCallProfileId"] ?: ""
                val messageType = kakaoSettings["kakaoMissedCallMessageType"] ?: "ALI"
                
                // IO 디스패처에서 전송
                withContext(Dispatchers.IO) {
                    // SendMissedCallTask catches its own exceptions, so send failures are reported
                    // under its method name rather than by this catch.
                    SendMissedCallTask(
                        number = number,
                        kakaoEnabled = kakaoEnabled,
                        templateCode = templateCode,
                        profileId = profileId,
                        messageType = messageType,
                        service = service
                    ).invoke()
                }
            } else {
                // 멤버십이 만료된 경우
                Log.d("CallbackService", "멤버십이 만료되어 메시지 전송이 차단되었습니다: $number")
                // This branch also runs when errorReporter is null, so the notification still
                // shows while the expiry notice below is skipped.
                service.showMembershipExpiredNotification()
                // 만료 알림 전송
                CallbackService.errorReporter?.sendExpireNotification()
            }
        } catch (e: Exception) {
            Log.e("CallbackService", "멤버십 체크 중 오류 발생", e)
            CallbackService.errorReporter?.reportError(
                methodName = "CallbackService.sendMissedCallMessage",
                errorMessage = e.message ?: "Unknown error",
                stackTrace = e.stackTraceToString()
            )
        }
    }
}
