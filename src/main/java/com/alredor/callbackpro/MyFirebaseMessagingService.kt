/*
 * Receives push messages and handles two meeting message types natively, passing every other
 * message to the base service. A "meeting_pre_reminder" message becomes an exact AlarmManager
 * alarm aimed at MeetingReminderReceiver, and its details are kept in SharedPreferences. A
 * "meeting_reminder" message starts a coroutine that checks membership, sends an SMS to each
 * parsed participant through CallbackService, then records the meeting as sent and reports it to
 * the server. The preference files "sms_sent_history", "scheduled_alarms" and "meeting_alarms" are
 * keyed by meetingId. cancelAlarm must run before scheduleAlarm so that one alarm stays per
 * meeting.
 */
package com.alredor.callbackpro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import app.api.ApiClient

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    
    companion object {
        /**
         * Held in the companion, so every service instance in the process shares one set.
         * mutableSetOf keeps insertion order, which makes the iterator used for trimming reach the
         * oldest ids first.
         */
        private val processedMessageIds = mutableSetOf<String>()
    }
    
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MyFirebaseMessagingService", "네이티브에서 FCM 메시지 수신: ${remoteMessage.messageId}")
        
        // 메시지 중복 처리 방지
        val messageId = remoteMessage.messageId
        // A message with a null id skips both the check and the record, so it is handled every
        // time it arrives.
        if (messageId != null && processedMessageIds.contains(messageId)) {
            Log.d("MyFirebaseMessagingService", "이미 처리된 메시지입니다: $messageId")
            return
        }
        
        // 처리된 메시지 ID 저장
        if (messageId != null) {
            processedMessageIds.add(messageId)
            // 100개를 넘으면 오래된 것부터 정리
            if (processedMessageIds.size > 100) {
                val iterator = processedMessageIds.iterator()
                // Trims back to 100 entries. After adding the 101st id, size - 100 is 1, so only
                // the earliest recorded id is removed.
                repeat(processedMessageIds.size - 100) { 
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
        }
        
        // data 필드에서 type 확인
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("MyFirebaseMessagingService", "메시지 데이터: ${remoteMessage.data}")
            
            // type이 meeting_reminder인 경우 네이티브에서 처리
            val type = remoteMessage.data["type"]
            // Each native branch returns, so a handled meeting message never reaches the base
            // class.
            if (type == "meeting_reminder") {
                Log.d("MyFirebaseMessagingService", "미팅 알림 - 네이티브에서 처리")
                handleMeetingNotification(remoteMessage.data)
                return
            }
            
            // type이 meeting_pre_reminder인 경우 사전 알림 처리
            if (type == "meeting_pre_reminder") {
                Log.d("MyFirebaseMessagingService", "미팅 사전 알림 - 네이티브에서 처리")
                handlePreMeetingReminder(remoteMessage.data)
                return
            }
        }
        
        // 그 외의 경우는 Flutter 핸들러로 전달
        Log.d("MyFirebaseMessagingService", "일반 알림 - Flutter 핸들러로 전달")
        // Reached by messages with an empty data map and by any type other than the two meeting
        // types.
        super.onMessageReceived(remoteMessage)
        Log.d("MyFirebaseMessagingService", "super 호출 후")
    }
    
    /**
     * 미팅 사전 알림 처리
     */
    private fun handlePreMeetingReminder(data: Map<String, String>) {
        try {
            val meetingId = data["meetingId"]
            val startDateTimeStr = data["startDateTime"]
            val notificationMinutesBefore = data["notificationMinutesBefore"]
            
            // All three keys are required. If any is missing, nothing is cancelled or scheduled.
            if (meetingId == null || startDateTimeStr == null || notificationMinutesBefore == null) {
                Log.w("MyFirebaseMessagingService", "필수 데이터가 없음: meetingId=$meetingId, startDateTime=$startDateTimeStr, notificationMinutesBefore=$notificationMinutesBefore")
                return
            }
            
            Log.d("MyFirebaseMessagingService", "미팅 사전 알림 처리 시작: $meetingId")
            
            // 시간 파싱
            val startMillis = startDateTimeStr.toLongOrNull()
            val minutesBefore = notificationMinutesBefore.toIntOrNull()
            
            if (startMillis == null || minutesBefore == null) {
                Log.w("MyFirebaseMessagingService", "시간 파싱 실패: startDateTime=$startMillis, notificationMinutesBefore=$minutesBefore")
                return
            }
            
            // 알림 시간 계산
            val alarmTime = startMillis - (minutesBefore * 60 * 1000)
            val currentTime = System.currentTimeMillis()
            
            // A time that is already due or past returns before cancelAlarm runs, so any alarm set
            // earlier for this meeting stays in place.
            if (alarmTime <= currentTime) {
                Log.w("MyFirebaseMessagingService", "알림 시간이 이미 지났음: alarmTime=$alarmTime, currentTime=$currentTime")
                return
            }
            
            // 기존 예약된 알림이 있으면 취소
            cancelAlarm(meetingId)
            
            // 새로운 알림 예약
            scheduleAlarm(meetingId, alarmTime, data)
            
            Log.d("MyFirebaseMessagingService", "미팅 사전 알림 예약 완료: $meetingId, alarmTime=${Date(alarmTime)}")
            
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", "미팅 사전 알림 처리 오류", e)
        }
    }
    
    /**
     * 미팅 알림 처리 (SMS 발송)
     */
    private fun handleMeetingNotification(data: Map<String, String>) {
        try {
            val meetingId = data["meetingId"]
            val content = data["content"]
            val participants = data["participants"]
            val userId = data["userId"]
            
            if (meetingId == null) {
                Log.w("MyFirebaseMessagingService", "meetingId가 없음")
                return
            }
            
            Log.d("MyFirebaseMessagingService", "미팅 알림 처리 시작: $meetingId")
            
            // 이미 SMS가 발송된 미팅인지 확인
            if (isSmsSent(meetingId)) {
                Log.d("MyFirebaseMessagingService", "이미 SMS가 발송된 미팅입니다: $meetingId")
                return
            }
            
            // 코루틴으로 비동기 처리
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                try {
                    val apiClient = ApiClient(this@MyFirebaseMessagingService)
                    
                    // 멤버십 확인
                    val isValidMembership = apiClient.checkMembership()
                    // An invalid membership sends the expiry notification and stops. No SMS is
                    // sent and no history is saved, so a later message for the same meeting will
                    // try again.
                    if (!isValidMembership) {
                        Log.d("MyFirebaseMessagingService", "멤버십이 만료되어 미팅 알림 발송이 차단되었습니다: $meetingId")
                        apiClient.sendExpireNotification()
                        return@launch
                    }
                    
                    // 참석자 정보 파싱
                    val recipients = mutableListOf<Pair<String, String>>()
                    // Expects a JSON array of objects with "PhoneNumber" and "Name". An entry
                    // without a phone number is skipped, so
                    // [{"PhoneNumber":"p1","Name":"A"},{"Name":"B"}] yields one recipient. A parse
                    // error keeps the recipients gathered before it.
                    if (!participants.isNullOrEmpty()) {
                        try {
                            val participantsArray = JSONArray(participants)
                            for (i in 0 until participantsArray.length()) {
                                val participant = participantsArray.getJSONObject(i)
                                val phoneNumber = participant.optString("PhoneNumber", "")
                                val name = participant.optString("Name", "")
                                if (phoneNumber.isNotEmpty()) {
                                    recipients.add(Pair(phoneNumber, name))
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("MyFirebaseMessagingService", "참석자 JSON 파싱 오류", e)
                        }
                    }
                    
                    // 메시지 내용 확인
                    val messageBody = data["body"] ?: content ?: ""
                    if (messageBody.isEmpty()) {
                        Log.w("MyFirebaseMessagingService", "발송할 메시지가 비어있음")
                        return@launch
                    }
                    
                    if (recipients.isEmpty()) {
                        Log.w("MyFirebaseMessagingService", "참석자가 없습니다")
                        return@launch
                    }
                    
                    // SMS 발송
                    withContext(Dispatchers.IO) {
                        var successCount = 0
                        // Sends one at a time, in array order. A failure for one recipient does
                        // not stop the rest.
                        recipients.forEach { (phone, name) ->
                            val sendSuccess = sendNaverSms(phone, name, messageBody)
                            if (sendSuccess) {
                                successCount++
                            } else {
                                Log.e("MyFirebaseMessagingService", "SMS 발송 실패 - $name ($phone)")
                            }
                        }
                        
                        // SMS 발송 성공 시 이력 저장
                        if (successCount > 0) {
                            saveSmsSentHistory(meetingId)
                            
                            // 서버 알림 발송 상태 업데이트
                            if (userId != null) {
                                val serverUpdateSuccess = apiClient.updateMeetingNotification(userId, meetingId)
                                if (serverUpdateSuccess) {
                                    Log.d("MyFirebaseMessagingService", "서버 알림 발송 상태 업데이트 성공: $meetingId")
                                } else {
                                    Log.w("MyFirebaseMessagingService", "서버 알림 발송 상태 업데이트 실패: $meetingId")
                                }
                            }
                        }
                        
                        Log.d("MyFirebaseMessagingService", "미팅 알림 처리 완료: $meetingId, 성공: $successCount/${recipients.size}")
                    }
                    
                } catch (e: Exception) {
                    Log.e("MyFirebaseMessagingService", "미팅 알림 처리 오류", e)
                }
            }
            
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", "미팅 알림 처리 오류", e)
        }
    }
    
    /**
     * SMS 발송 이력 확인
     */
    private fun isSmsSent(meetingId: String): Boolean {
        // A meeting counts as sent only after saveSmsSentHistory stored true for it. An unknown id
        // reads as false.
        val prefs = getSharedPreferences("sms_sent_history", Context.MODE_PRIVATE)
        return prefs.getBoolean(meetingId, false)
    }
    
    /**
     * SMS 발송 이력 저장
     */
    private fun saveSmsSentHistory(meetingId: String) {
        val prefs = getSharedPreferences("sms_sent_history", Context.MODE_PRIVATE)
        // apply() writes asynchronously, but later reads in this process see the new value.
        prefs.edit().putBoolean(meetingId, true).apply()
        Log.d("MyFirebaseMessagingService", "SMS 발송 이력 저장: $meetingId")
    }
    
    /**
     * 알람 예약
     */
    private fun scheduleAlarm(meetingId: String, alarmTime: Long, data: Map<String, String>) {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // Copies the meeting fields into extras for the receiver. A key missing from data is
            // stored as a null extra.
            val intent = Intent(this, MeetingReminderReceiver::class.java).apply {
                putExtra("meetingId", meetingId)
                putExtra("content", data["content"])
                putExtra("participants", data["participants"])
                putExtra("startDateTime", data["startDateTime"])
                putExtra("endDateTime", data["endDateTime"])
                putExtra("userId", data["userId"])
            }
            
            // The request code meetingId.hashCode() identifies the alarm per meeting.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent instead of
            // creating a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                meetingId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // RTC_WAKEUP reads alarmTime as wall-clock epoch milliseconds and wakes the device.
            // The exact-while-idle variant fires even in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                alarmTime,
                pendingIntent
            )
            
            // 예약된 알림 정보 저장
            val prefs = getSharedPreferences("scheduled_alarms", Context.MODE_PRIVATE)
            // Keeps the scheduled time per meeting. cancelAlarm removes this entry, and nothing in
            // this file reads it back.
            prefs.edit()
                .putLong(meetingId, alarmTime)
                .apply()
            
            // 알림 데이터 저장
            val alarmPrefs = getSharedPreferences("meeting_alarms", Context.MODE_PRIVATE)
            // Missing fields are stored as "" rather than omitted, so the JSON always has all five
            // keys.
            val alarmData = JSONObject().apply {
                put("content", data["content"] ?: "")
                put("participants", data["participants"] ?: "")
                put("startDateTime", data["startDateTime"] ?: "")
                put("endDateTime", data["endDateTime"] ?: "")
                put("userId", data["userId"] ?: "")
            }
            alarmPrefs.edit()
                .putString("alarm_data_$meetingId", alarmData.toString())
                .apply()
            
            Log.d("MyFirebaseMessagingService", "알림 예약됨: $meetingId, 시간: ${Date(alarmTime)}")
            
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", "알림 예약 오류", e)
        }
    }
    
    /**
     * 기존 알림 취소
     */
    private fun cancelAlarm(meetingId: String) {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // No extras are needed here, because PendingIntent matching compares the component and
            // request code and ignores extras. This still finds the intent built in scheduleAlarm.
            val intent = Intent(this, MeetingReminderReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                meetingId.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. The preference
            // entries below are removed in either case.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                Log.d("MyFirebaseMessagingService", "기존 알림 취소됨: $meetingId")
            }
            
            // 예약된 알림 정보도 삭제
            val prefs = getSharedPreferences("scheduled_alarms", Context.MODE_PRIVATE)
            prefs.edit().remove(meetingId).apply()
            
            // 알림 데이터도 삭제
            val alarmPrefs = getSharedPreferences("meeting_alarms", Context.MODE_PRIVATE)
            alarmPrefs.edit().remove("alarm_data_$meetingId").apply()
            
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", "기존 알림 취소 오류", e)
        }
    }
    
    /**
     * 네이티브 SMS 발송
     */
    private fun sendNaverSms(to: String, name: String, message: String): Boolean {
        // Returns true whenever CallbackService.sendMessage returns without throwing, and
        // successCount counts exactly that.
        return try {
            Log.d("MyFirebaseMessagingService", "네이티브 SMS 발송 시작 - $name ($to)")
            
            // CallbackService를 통해 SMS 발송
            CallbackService.sendMessage(applicationContext, to, "", message, null)
            
            Log.d("MyFirebaseMessagingService", "네이티브 SMS 발송 성공 - $name ($to)")
            true
        } catch (e: Exception) {
            Log.e("MyFirebaseMessagingService", "네이티브 SMS 발송 실패 - $name ($to)", e)
            false
        }
    }
    
    /**
     * Sends a refreshed token to the server in the background for the user stored on the Flutter
     * side.
     */
    override fun onNewToken(token: String) {
        Log.d("MyFirebaseMessagingService", "새 FCM 토큰: $token")
        
        // 서버에 새 토큰 업데이트
        kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiClient = ApiClient(this@MyFirebaseMessagingService)
                
                // 사용자 ID 가져오기
                val context = this@MyFirebaseMessagingService
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // The Flutter shared_preferences plugin writes to "FlutterSharedPreferences" with
                // a "flutter." key prefix. A missing or empty userId skips the server update
                // entirely.
                val userId = prefs.getString("flutter.userId", "") ?: ""
                
                if (userId.isNotEmpty()) {
                    val success = apiClient.updateUserToken(userId, token)
                    if (success) {
                        Log.d("MyFirebaseMessagingService", "서버에 새 FCM 토큰 업데이트 성공: $token")
                    } else {
                        Log.w("MyFirebaseMessagingService", "서버에 새 FCM 토큰 업데이트 실패: $token")
                    }
                } else {
                    Log.w("MyFirebaseMessagingService", "사용자 ID가 없어 FCM 토큰 업데이트를 건너뜁니다")
                }
            } catch (e: Exception) {
                Log.e("MyFirebaseMessagingService", "FCM 토큰 업데이트 중 오류", e)
            }
        }
    }
}
