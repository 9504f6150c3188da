/*
 * Handles a meeting reminder broadcast by texting the reminder content to every participant that
 * has a phone number, then marking the meeting as handled on the device and on the server.
 * onReceive calls goAsync and does the work in a coroutine, and the finally block finishes the
 * pending result on every path, including each early return. hasSmsBeenSent reads a per-meeting
 * flag from "sms_sent_history" before anything is sent, and recordSmsSent sets it once at least
 * one send succeeds, so a repeat broadcast for the same meeting is skipped. The ApiClient field is
 * shared by the membership check and updateServerNotifyStatus.
 */
package com.alredor.callbackpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import app.api.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class MeetingReminderReceiver : BroadcastReceiver() {
    /**
     * Created on the first onReceive of this instance and reused afterwards; every call goes
     * through ?., so a null client counts as a failed membership check or a failed server update.
     */
    private var apiClient: ApiClient? = null

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("MeetingReminderReceiver", "미팅 알림 수신됨")
        
        // API 클라이언트 초기화
        if (apiClient == null) {
            apiClient = ApiClient(context)
        }
        
        // 미팅 알림 처리; the broadcast is kept alive until the sends are done.
        val pendingResult = goAsync()
        // The coroutine starts on the main dispatcher, and only the send-and-cleanup block below
        // switches to the IO dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // 알림 데이터 추출
                val meetingId = intent.getStringExtra("meetingId")
                val content = intent.getStringExtra("content")
                val participants = intent.getStringExtra("participants")
                val userId = intent.getStringExtra("userId")
                
                // 데이터 검증
                if (meetingId == null || content == null || participants == null || userId == null) {
                    Log.w("MeetingReminderReceiver", "필수 데이터가 없음: meetingId=$meetingId, content=$content, participants=$participants, userId=$userId")
                    // Returning from the launch block still runs finally, so
                    // pendingResult.finish() is called even when extras are missing.
                    return@launch
                }
                
                Log.d("MeetingReminderReceiver", "미팅 알림 처리 시작: $meetingId")
                
                // 이미 SMS가 발송되었는지 확인
                if (hasSmsBeenSent(context, meetingId)) {
                    Log.d("MeetingReminderReceiver", "이미 SMS가 발송된 미팅입니다: $meetingId")
                    return@launch
                }
                
                // 멤버십 상태 확인
                val isMembershipValid = apiClient?.checkMembership() == true
                if (!isMembershipValid) {
                    Log.d("MeetingReminderReceiver", "멤버십이 만료되어 미팅 알림 발송이 차단되었습니다: $meetingId")
                    // 멤버십 만료 알림 발송
                    apiClient?.sendExpireNotification()
                    return@launch
                }
                
                // 참석자 파싱
                val participantsList = mutableListOf<Pair<String, String>>()
                if (participants.isNotEmpty()) {
                    try {
                        // Entries parsed before a malformed entry stay in the list, because the
                        // catch block does not clear it. For example,
                        // [{"PhoneNumber":"111","Name":"A"},{"Name":"B"}] yields only ("111","A"),
                        // since B has no phone number.
                        val participantsJson = JSONArray(participants)
                        for (i in 0 until participantsJson.length()) {
                            val participant = participantsJson.getJSONObject(i)
                            val phoneNumber = participant.optString("PhoneNumber", "")
                            val name = participant.optString("Name", "")
                            
                            if (phoneNumber.isNotEmpty()) {
                                participantsList.add(Pair(phoneNumber, name))
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MeetingReminderReceiver", "참석자 JSON 파싱 오류", e)
                    }
                }
                
                // This branch is reached by an empty string, JSON that fails before any usable
                // entry, or entries that all lack a phone number. No history is recorded here, so
                // a later broadcast for the same meeting is processed again.
                if (participantsList.isEmpty()) {
                    Log.w("MeetingReminderReceiver", "참석자가 없습니다")
                    return@launch
                }
                
                // SMS 발송
                withContext(Dispatchers.IO) {
                    // Counts only sends that did not throw. With 3 participants and 1 success, the
                    // history flag is still set, so the 2 failed numbers are not retried by later
                    // broadcasts.
                    var successCount = 0
                    participantsList.forEach { (phoneNumber, memberName) ->
                        val success = sendMeetingSms(context, phoneNumber, memberName, content)
                        if (success) {
                            successCount++
                        } else {
                            Log.e("MeetingReminderReceiver", "SMS 발송 실패 - $memberName ($phoneNumber)")
                        }
                    }
                    
                    // SMS 발송 성공 시 이력 저장 및 정리
                    if (successCount > 0) {
                        // SMS 발송 이력 기록
                        recordSmsSent(context, meetingId)
                        
                        // 서버에 알림 발송 완료 상태 업데이트
                        updateServerNotifyStatus(userId, meetingId)
                        
                        // SharedPreferences 정리
                        val sharedPref = context.getSharedPreferences("scheduled_alarms", Context.MODE_PRIVATE)
                        // Removes this meeting's entries from two other preference files: the key
                        // meetingId in "scheduled_alarms" and "alarm_data_<meetingId>" in
                        // "meeting_alarms".
                        sharedPref.edit().remove(meetingId).apply()
                        
                        val alarmStorage = context.getSharedPreferences("meeting_alarms", Context.MODE_PRIVATE)
                        alarmStorage.edit().remove("alarm_data_$meetingId").apply()
                        
                        Log.d("MeetingReminderReceiver", "알림 데이터 정리 완료: $meetingId")
                    }
                    
                    Log.d("MeetingReminderReceiver", "미팅 알림 처리 완료: $meetingId, 성공: $successCount/${participantsList.size}")
                }
                
            } catch (e: Exception) {
                Log.e("MeetingReminderReceiver", "미팅 알림 처리 오류", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * SMS 발송 이력 확인 (SharedPreferences 기반)
     */
    private fun hasSmsBeenSent(context: Context, meetingId: String): Boolean {
        val prefs = context.getSharedPreferences("sms_sent_history", Context.MODE_PRIVATE)
        // An unknown meetingId falls back to false, so a new meeting is always treated as not yet
        // sent.
        return prefs.getBoolean(meetingId, false)
    }

    /**
     * SMS 발송 이력 기록
     */
    private fun recordSmsSent(context: Context, meetingId: String) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        context.getSharedPreferences("sms_sent_history", Context.MODE_PRIVATE).edit().putBoolean(meetingId, true).apply()
        Log.d("MeetingReminderReceiver", "SMS 발송 이력 저장: $meetingId")
    }

    /**
     * 미팅 SMS 발송
     */
    private fun sendMeetingSms(context: Context, phoneNumber: String, memberName: String, message: String): Boolean {
        // Success means only that CallbackService.sendMessage returned without throwing. Any
        // exception becomes false, so one bad number does not stop the loop over the other
        // participants.
        return try {
            Log.d("MeetingReminderReceiver", "Meeting SMS 발송 시작 - $memberName (${phoneNumber})")
            
            // CallbackService를 통해 SMS 전송
            CallbackService.sendMessage(context, phoneNumber, "", message, null)
            
            Log.d("MeetingReminderReceiver", "Meeting SMS 발송 성공 - $memberName (${phoneNumber})")
            true
        } catch (e: Exception) {
            Log.e("MeetingReminderReceiver", "Meeting SMS 발송 실패 - $memberName (${phoneNumber})", e)
            false
        }
    }

    /**
     * 서버에 알림 발송 완료 상태 업데이트
     */
    private suspend fun updateServerNotifyStatus(userId: String, meetingId: String) {
        // Catching here keeps a failed server update from skipping the preference cleanup that
        // runs after this call in onReceive.
        try {
            Log.d("MeetingReminderReceiver", "서버에 알림 발송 완료 상태 업데이트 시작: userId=$userId, meetingId=$meetingId")
            // A null client or a non-true response is logged as a failure, and nothing is retried.
            val success = apiClient?.updateMeetingNotification(userId, meetingId) == true
            if (success) {
                Log.d("MeetingReminderReceiver", "서버 알림 발송 상태 업데이트 성공: $meetingId")
            } else {
                Log.w("MeetingReminderReceiver", "서버 알림 발송 상태 업데이트 실패: $meetingId")
            }
        } catch (e: Exception) {
            Log.e("MeetingReminderReceiver", "서버 알림 발송 상태 업데이트 중 오류: $meetingId", e)
        }
    }
}
