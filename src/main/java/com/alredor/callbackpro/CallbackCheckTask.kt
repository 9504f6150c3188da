/*
 * Sends the post-call callback message to one number, but only when the membership check reports
 * active. It first applies an optional once-per-day guard through the shared history store. It
 * then reads Kakao settings from the service and, on the IO dispatcher, prunes old history, sends
 * either a Kakao Alimtalk or an SMS/MMS through CallbackService helpers, records the send and
 * posts a notification on the main thread. Settings and collaborators come from CallbackService
 * companion fields, and failures are logged and passed to the error reporter rather than thrown.
 */
package com.alredor.callbackpro

import android.util.Log
import app.api.SmsHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 멤버십 확인 후 콜백 메시지 전송 작업
 */
suspend fun callbackCheckTask(number: String, service: CallbackService) {
    try {
        // 멤버십 활성 여부 확인
        val isMembershipActive = CallbackService.errorReporter?.checkMembership() ?: false

        // A missing error reporter yields false, so the message is blocked as if the membership
        // had expired.
        if (isMembershipActive) {
            if (CallbackService.isPreventDuplicateSending) {
                // Only an explicit false blocks sending; if the history store is null the
                // comparison is false and the message still goes out.
                if (CallbackService.smsHistoryStore?.isNotSentToday(number, "callback") == false) {
                    Log.d("CallbackService", "$number 에게 callback 메시지는 오늘 이미 발송되었습니다.")
                    return
                }
            } else {
                Log.d("CallbackService", "중복 발송 방지가 비활성화되어 있어 발송 제한을 무시합니다.")
            }

            val kakaoSettings = service.loadKakaoSettings()
            val kakaoEnabled = kakaoSettings["kakaoCallbackEnabled"] == "Y"
            val templateCode = kakaoSettings["kakaoCallbackTemplateCode"] ?: ""
            val profileId = kakaoSettings["kakaoCallbackProfileId"] ?: ""
            // Message type defaults to "ALI" when it is absent.
            val messageType = kakaoSettings["kakaoCallbackMessageType"] ?: "ALI"

            withContext(Dispatchers.IO) {
                try {
                    CallbackService.smsHistoryStore?.removeOlderThanWeek()
                    Log.d("CallbackService", "메시지 전송 시작 - number: $number, kakaoEnabled: $kakaoEnabled, templateCode: $templateCode, profileId: $profileId, messageType: $messageType")

                    // Alimtalk is used only when the enabled flag is exactly "Y" and both template
                    // code and profile id are non-empty; otherwise the regular message path runs.
                    if (kakaoEnabled && templateCode.isNotEmpty() && profileId.isNotEmpty()) {
                        val messageSent = service.sendKakaoAlimtalk(
                            number, 
                            templateCode, 
                            profileId, 
                            messageType,
                            "CALL_END"
                        )
                        if (!messageSent) {
                            Log.e("CallbackService", "카카오 알림톡 전송 실패 - number: $number")
                        } else {
                            Log.d("CallbackService", "카카오 알림톡 전송 완료 - number: $number")
                        }
                    } else {
                        // A null or empty media path list falls through to a plain send with no
                        // attachment.
                        if (CallbackService.callbackMediaPaths?.isNotEmpty() == true) {
                            CallbackService.sendMessageWithMedia(
                                service, 
                                number,
                                CallbackService.callbackTitle,
                                CallbackService.callbackMessage,
                                CallbackService.callbackMediaPaths
                            )
                        } else {
                            CallbackService.sendMessage(
                                service, 
                                number,
                                CallbackService.callbackTitle,
                                CallbackService.callbackMessage,
                                null
                            )
                        }
                        Log.d("CallbackService", "메시지 전송 완료 - number: $number")
                    }

                    // The id and timestamp each come from a separate currentTimeMillis call, so
                    // they may differ by a millisecond.
                    val callbackHistory = SmsHistory(
                        System.currentTimeMillis().toString(),
                        System.currentTimeMillis(),
                        number,
                        CallbackService.callbackMessage,
                        "callback"
                    )
                    CallbackService.smsHistoryStore?.add(callbackHistory)

                    // The notification is posted from the main dispatcher, switching back from the
                    // IO context.
                    withContext(Dispatchers.Main) {
                        service.showCallbackSentNotification(number)
                    }
                } catch (e: Exception) {
                    // Send failures are caught here under their own report tag, so they never
                    // reach the outer membership-check handler.
                    Log.e("CallbackService", "메시지 전송 실패: ${e.message}", e)
                    CallbackService.errorReporter?.reportError(
                        "CallbackService.sendCallbackMessage.sendMMS",
                        e.message ?: "Unknown error",
                        e.stackTraceToString()
                    )
                }
            }
        } else {
            Log.d("CallbackService", "멤버십이 만료되어 메시지 전송이 차단되었습니다: $number")
            service.showMembershipExpiredNotification()
            CallbackService.errorReporter?.sendExpireNotification()
        }
    } catch (e: Exception) {
        Log.e("CallbackService", "멤버십 체크 중 오류 발생", e)
        CallbackService.errorReporter?.reportError(
            "CallbackService.sendCallbackMessage",
            e.message ?: "Unknown error",
            e.stackTraceToString()
        )
    }
}
