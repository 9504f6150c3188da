/*
 * Hosts the Flutter UI and answers its calls on one method channel, which is registered when the
 * engine is configured and routed through onMethodCall. Each call either replies at once or, for
 * template sync, replies later from a background thread by hopping back to the UI thread. Service
 * settings live as one JSON string under flutter.mySetting in Flutter's shared-preferences file.
 * startCallbackService reads that JSON, updateCallbackCounters and disableCallbackSettings rewrite
 * it, and the Dart side owns the rest of its keys. Sending, running state and live settings are
 * delegated to the CallbackService.MessageSender object, and a notification extra can ask the Dart
 * side to switch tabs.
 */
package com.alredor.callbackpro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.api.BatteryOptimizationHelper
import app.api.HealthCheckScheduler
import app.api.ManufacturerGuideProvider
import app.api.SmsHistoryStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Every Dart-facing operation enters through onMethodCall, so a new native feature needs a case
 * there and a matching method name on the Dart side.
 */
class MainActivity : FlutterActivity() {

    /**
     * Null until configureFlutterEngine runs, which is why openCallbackTab uses a safe call
     * instead of assuming the channel exists.
     */
    private var channel: MethodChannel? = null
    /**
     * Must match the channel name used on the Dart side exactly, or every call there fails as a
     * missing plugin.
     */
    private val channelName = "com.alredor.callbackpro/service"

    /**
     * Shared by requestMissingPermissions and onRequestPermissionsResult so that the result
     * callback can recognise its own request among others.
     */
    private val permissionRequestCode = 1001
    /**
     * Lazy, so the SDK-dependent list is built once, on the first hasAllPermissions call, and
     * reused afterwards.
     */
    private val permissionList: Array<String> by lazy { buildRequiredPermissions() }

    /**
     * The reply helpers report failure through result.success with a map whose success is false,
     * not through result.error, so Dart reads every template-sync outcome from one map shape.
     */
    private fun replyError(result: MethodChannel.Result, errorMessage: String) {
        result.success(mapOf("success" to false, "message" to errorMessage))
    }

    private fun replyNetworkError(result: MethodChannel.Result) {
        result.success(mapOf("success" to false, "message" to "인터넷 연결을 확인해주세요"))
    }

    private fun replyTimeout(result: MethodChannel.Result) {
        result.success(mapOf("success" to false, "message" to "연결 시간이 초과되었습니다"))
    }

    private fun replyException(result: MethodChannel.Result, e: Exception) {
        result.success(mapOf("success" to false, "message" to "동기화 중 오류가 발생했습니다: ${e.message}"))
    }

    /**
     * Unknown method names go to notImplemented. Missing arguments are replaced by defaults such
     * as false, an empty string or an empty list rather than being rejected, except in the two SMS
     * cases, which check phone number and message.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestPermissions" -> {
                // requestMissingPermissions returns before the user answers the dialog, so true
                // here means that the required permissions were already granted when the call was
                // made, not that the pending request succeeded.
                if (requestMissingPermissions()) result.success(true)
                else result.error("PERMISSION_DENIED", "필수 권한 거부됨", null)
            }
            "startService" -> {
                // A false result covers both missing required permissions and settings with no
                // message or media, and the error text only names the second.
                if (startCallbackService()) result.success(true)
                else result.error("START_FAILED", "서비스 시작 실패: 메시지 또는 미디어 설정이 필요합니다", null)
            }
            "stopService" -> {
                // Always reports success; stopCallbackService does not say whether a service was
                // running.
                stopCallbackService()
                result.success(true)
            }
            "isServiceRunning" -> {
                // Reads the flag kept by the sender object, not the system's list of running
                // services.
                result.success(CallbackService.MessageSender.isRunning)
            }
            "isBatteryOptimizationDisabled" -> {
                result.success(BatteryOptimizationHelper.isDisabled(this))
            }
            "requestBatteryOptimization" -> {
                requestBatteryOptimization()
                result.success(true)
            }
            "openSettings" -> {
                openAppSettings()
                result.success(true)
            }
            "openManufacturerSettings" -> {
                // The guide's intent may be null or may point at an activity absent on this
                // device, and in both cases the app details screen is opened instead. Dart always
                // gets true, even when the fallback is used.
                try {
                    val guide = ManufacturerGuideProvider.INSTANCE.getGuide(this)
                    val intent = guide.settingsIntent
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } else {
                        openAppSettings()
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "제조사 설정 열기 실패: ${e.message}")
                    openAppSettings()
                    result.success(true)
                }
            }
            "updateSettingsWithMultipleMedia" -> {
                // The callback and missed-call groups are read the same way, so a field missing
                // from the Dart map becomes disabled, empty text or no media.
                val callbackEnabled = call.argument<Boolean>("callbackEnabled") ?: false
                val callbackTitle = call.argument<String>("callbackTitle") ?: ""
                val callbackMessage = call.argument<String>("callbackMessage") ?: ""
                val callbackMediaPaths =
                    call.argument<List<String>>("callbackMediaPaths") ?: emptyList()

                val missedCallEnabled = call.argument<Boolean>("missedCallEnabled") ?: false
                val missedCallTitle = call.argument<String>("missedCallTitle") ?: ""
                val missedCallMessage = call.argument<String>("missedCallMessage") ?: ""
                val missedCallMediaPaths =
                    call.argument<List<String>>("missedCallMediaPaths") ?: emptyList()

                // The defaults "both" and true are the same ones startCallbackService uses when
                // the stored JSON lacks these keys.
                val phoneType = call.argument<String>("phoneType") ?: "both"
                val preventDuplicateSending =
                    call.argument<Boolean>("preventDuplicateSending") ?: true

                // Pushes the settings into the sender object only. Nothing is written to shared
                // preferences here, so persisting them is left to the Dart side.
                CallbackService.MessageSender.applySettings(
                    callbackEnabled, callbackTitle, callbackMessage, callbackMediaPaths,
                    missedCallEnabled, missedCallTitle, missedCallMessage, missedCallMediaPaths,
                    phoneType, preventDuplicateSending
                )
                result.success(true)
            }
            "sendTestMessage" -> {
                val phoneNumber = call.argument<String>("phoneNumber") ?: ""
                val title = call.argument<String>("title") ?: ""
                val message = call.argument<String>("message") ?: ""
                val imagePath = call.argument<String>("imagePath")
                val mediaPaths = call.argument<List<String>>("mediaPaths")

                // 싱글톤 매니저를 직접 사용하여 메시지 전송
                val sender = CallbackService.MessageSender
                // A non-empty mediaPaths list takes priority, and imagePath is then ignored. With
                // no list or an empty one, the single optional imagePath is passed on.
                if (mediaPaths != null && mediaPaths.isNotEmpty()) {
                    sender.sendMeetingMessageWithMedia(this, phoneNumber, title, message, mediaPaths)
                } else {
                    sender.sendMeetingMessage(this, phoneNumber, title, message, imagePath)
                }
                // Each test send also counts toward the daily and total counters stored in
                // mySetting.
                updateCallbackCounters()
                result.success(true)
            }
            "sendDirectSMS" -> {
                val phoneNumber = call.argument<String>("phoneNumber") ?: ""
                val message = call.argument<String>("message") ?: ""
                val recipientName = call.argument<String>("recipientName") ?: ""

                // Here sendMessage is called without a try block and with the activity as context,
                // so an exception propagates out of the channel handler. sendSMSDirectly goes
                // through sendDirectSms, which catches it and reports SMS_FAILED.
                if (phoneNumber.isNotEmpty() && message.isNotEmpty()) {
                    CallbackService.MessageSender.sendMessage(
                        context = this,
                        phoneNumber = phoneNumber,
                        title = "",
                        message = message,
                        imagePath = null
                    )
                    Log.d("MainActivity", "FCM 트리거 SMS 발송 - $recipientName ($phoneNumber)")
                    result.success(true)
                } else {
                    result.error("INVALID_PARAMS", "전화번호와 메시지가 필요합니다", null)
                }
            }
            "sendSMSDirectly" -> {
                val phoneNumber = call.argument<String>("phoneNumber") ?: ""
                val message = call.argument<String>("message") ?: ""
                val recipientName = call.argument<String>("recipientName") ?: ""
                
                if (phoneNumber.isNotEmpty() && message.isNotEmpty()) {
                    // sendDirectSms returns false only when sendMessage throws, so true means the
                    // send was handed over without an exception.
                    val success = sendDirectSms(phoneNumber, message, recipientName)
                    if (success) {
                        Log.d("MainActivity", "네이티브 직접 SMS 발송 성공 - $recipientName ($phoneNumber)")
                        result.success(true)
                    } else {
                        Log.e("MainActivity", "네이티브 직접 SMS 발송 실패 - $recipientName ($phoneNumber)")
                        result.error("SMS_FAILED", "SMS 발송에 실패했습니다", null)
                    }
                } else {
                    result.error("INVALID_PARAMS", "전화번호와 메시지가 필요합니다", null)
                }
            }
            "getSmsHistory" -> {
                // Each history item is flattened into a plain map because the channel's standard
                // codec cannot encode arbitrary Kotlin objects.
                val store = SmsHistoryStore(this)
                val items = store.load().map { item ->
                    mapOf(
                        "id" to item.id,
                        "sentAt" to item.sentAt,
                        "recipient" to item.recipient,
                        "content" to item.content,
                        "type" to item.type
                    )
                }
                result.success(items)
            }
            "cleanOldSmsHistory" -> {
                val store = SmsHistoryStore(this)
                store.removeOlderThanWeek()
                result.success(true)
            }
            "deleteSmsHistory" -> {
                // An absent historyIds argument becomes an empty list. Whatever removeByIds
                // returns is passed straight back to Dart.
                val ids: List<String> = call.argument<List<String>>("historyIds") ?: emptyList()
                val store = SmsHistoryStore(this)
                val deleted = store.removeByIds(ids)
                result.success(deleted)
            }
            "getManufacturerGuide" -> {
                // Unlike openManufacturerSettings, this case has no try block, so a failure in
                // getGuide propagates out of the handler.
                val guide = ManufacturerGuideProvider.INSTANCE.getGuide(this)
                result.success(mapOf(
                    "manufacturer" to guide.manufacturer,
                    "title" to guide.title,
                    "steps" to guide.steps
                ))
            }
            "syncWebTemplates" -> {
                // A missing userId is sent as an empty User-ID header rather than being refused.
                val userId = call.argument<String>("userId")
                syncTemplates(result, userId ?: "")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Called from handleIntent's delayed callback. If the channel is still null, the event is
     * silently dropped.
     */
    private fun openCallbackTab() {
        // 콜백설정 탭으로 이동하는 메소드
        // Flutter 측으로 이벤트를 전달해서 탭 변경
        channel?.invokeMethod("openCallbackTab", null)
    }

    /**
     * The HTTP request must stay off the main thread, while MethodChannel.Result must be answered
     * on the platform thread. So the work runs on a new Thread and every reply is posted through
     * runOnUiThread. Each path replies exactly once, by success or by one of the reply helpers.
     */
    private fun syncTemplates(result: MethodChannel.Result, userId: String) {
        // 백그라운드 스레드에서 API 호출
        Thread {
            try {
                // The base address comes from the callbackpro.templates.url system property when
                // it is set, and the path /api/templates is appended to it.
                val url = URL((System.getProperty("callbackpro.templates.url") ?: "https://service.example") + "/api/templates")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 10000 // 10초 타임아웃
                connection.readTimeout = 15000    // 15초 읽기 타임아웃
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-ID", userId) // 사용자 ID 헤더 추가

                // Reading responseCode sends the request. Connection failures therefore surface
                // here as UnknownHostException or SocketTimeoutException and reach the matching
                // catch blocks.
                val responseCode = connection.responseCode
                Log.d("MainActivity", "API 응답 코드: $responseCode")

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 응답 읽기
                    val inputStream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    // use closes the reader and, through it, the stream, so the close that follows
                    // only repeats it.
                    val response = reader.use { it.readText() }

                    inputStream.close()

                    Log.d("MainActivity", "API 응답: $response")

                    // JSON 파싱 (org.json 사용)
                    val jsonResponse = JSONObject(response)

                    // A body without a success field counts as failure and is answered with its
                    // message, or a default text.
                    if (jsonResponse.optBoolean("success", false)) {
                        val templatesArray = jsonResponse.optJSONArray("templates")

                        // Flutter 에서 처리할 수 있도록 List<Map<String,Any>> 형태로 변환
                        val resultMap = mutableMapOf<String, Any>()
                        resultMap["success"] = true

                        // A missing templates array and an empty one both produce an empty list,
                        // so Dart always finds a templates key when success is true.
                        if (templatesArray != null && templatesArray.length() > 0) {
                            val templates = mutableListOf<Map<String, String>>()
                            // getJSONObject throws when an element is not an object, and the
                            // generic catch then answers with replyException instead of returning
                            // a partial list.
                            for (i in 0 until templatesArray.length()) {
                                val templateObj = templatesArray.getJSONObject(i)
                                templates.add(
                                    mapOf(
                                        "title" to templateObj.optString("title", "제목 없음"),
                                        "content" to templateObj.optString("content", "")
                                    )
                                )
                            }
                            resultMap["templates"] = templates
                            Log.d("MainActivity", "${templates.size}개의 템플릿을 가져왔습니다")
                        } else {
                            resultMap["templates"] = emptyList<Map<String, String>>()
                            Log.d("MainActivity", "가져온 템플릿이 없습니다")
                        }

                        // resultMap is complete before the post and is not touched by this thread
                        // afterwards.
                        runOnUiThread {
                            replyTemplates(result, resultMap)
                        }
                    } else {
                        val message = jsonResponse.optString("message", "알 수 없는 오류")
                        runOnUiThread {
                            replyFailure(result, message)
                        }
                    }
                } else {
                    // HTTP 오류 처리
                    val errorMessage = when (responseCode) {
                        // Only four status codes get their own text, and every other non-200 code
                        // is reported with its number. For example, 503 becomes "HTTP 503"
                        // followed by the error word.
                        HttpURLConnection.HTTP_NOT_FOUND -> "API 엔드포인트를 찾을 수 없습니다"
                        HttpURLConnection.HTTP_UNAUTHORIZED -> "인증이 필요합니다"
                        HttpURLConnection.HTTP_FORBIDDEN -> "접근이 거부되었습니다"
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> "서버 내부 오류"
                        else -> "HTTP $responseCode 오류"
                    }

                    runOnUiThread {
                        replyError(result, errorMessage)
                    }
                }

                // Reached only when no exception was thrown. Every exception path skips it.
                connection.disconnect()

            } catch (e: UnknownHostException) {
                // UnknownHostException and SocketTimeoutException are both subclasses of
                // Exception, so their specific catch blocks must stay ahead of the generic one to
                // get their own messages.
                Log.e("MainActivity", "네트워크 연결 오류: ${e.message}")
                runOnUiThread {
                    replyNetworkError(result)
                }
            } catch (e: SocketTimeoutException) {
                Log.e("MainActivity", "연결 시간 초과: ${e.message}")
                runOnUiThread {
                    replyTimeout(result)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "템플릿 동기화 오류: ${e.message}")
                runOnUiThread {
                    replyException(result, e)
                }
            }
        }.start()
    }

    /**
     * Sends the template map unchanged. The "success" key inside it tells Dart that the sync
     * worked.
     */
    private fun replyTemplates(result: MethodChannel.Result, resultMap: Map<String, Any>) {
        result.success(resultMap)
    }

    /**
     * Same map shape as replyError, used when the server answered 200 but reported success false.
     */
    private fun replyFailure(result: MethodChannel.Result, message: String) {
        result.success(mapOf("success" to false, "message" to message))
    }

    /**
     * The channel is created only after super.configureFlutterEngine has registered the engine's
     * plugins.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // Each incoming call is passed to onMethodCall on the platform thread.
        channel!!.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    /**
     * Feeds permissionList for hasAllPermissions. For example, on API 33 or higher it holds 7
     * entries (the three base ones, the three media and notification ones, and contacts), while
     * below that it holds 6.
     */
    private fun buildRequiredPermissions(): Array<String> {
        val perms = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS
        )
        // On API 33 (TIRAMISU) and later, the broad storage permissions are replaced by the
        // per-type media permissions, and notifications need a runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms += Manifest.permission.POST_NOTIFICATIONS
            perms += Manifest.permission.READ_MEDIA_IMAGES
            perms += Manifest.permission.READ_MEDIA_VIDEO
        } else {
            perms += Manifest.permission.READ_EXTERNAL_STORAGE
            perms += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        perms += Manifest.permission.READ_CONTACTS
        return perms.toTypedArray()
    }

    /**
     * Only logs the outcome. Nothing is sent back to Dart, and a service is not started here even
     * when the required permissions have just been granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes pass through to the superclass only.
        if (requestCode == permissionRequestCode) {
            // 필수 권한 체크
            val requiredPermissions = arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS
            )
            
            // Checks the live grant state instead of grantResults, so a required permission
            // granted earlier still counts even if it was not part of this request.
            val allRequiredGranted = requiredPermissions.all { perm ->
                ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
            }

            // 권한 상태 로깅
            val grantedList = mutableListOf<String>()
            val deniedList = mutableListOf<String>()
            
            // permissions and grantResults are parallel arrays, so each index pairs one permission
            // with its outcome.
            permissions.forEachIndexed { index, perm ->
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(perm)
                } else {
                    deniedList.add(perm)
                }
            }
            
            Log.d("MainActivity", "허용된 권한: ${grantedList.joinToString()}")
            if (deniedList.isNotEmpty()) {
                Log.w("MainActivity", "거부된 권한: ${deniedList.joinToString()}")
            }
            
            // 필수 권한 상태 확인
            if (allRequiredGranted) {
                Log.d("MainActivity", "필수 권한 모두 허용됨 - 앱 정상 사용 가능")
            } else {
                Log.w("MainActivity", "필수 권한 부족 - 일부 기능 제한됨")
            }
            
            // 선택 권한 상태 로깅
            val optionalDenied = deniedList.filter { !requiredPermissions.contains(it) }
            // Denials of anything other than READ_PHONE_STATE and SEND_SMS are logged separately
            // as limiting only the related features.
            if (optionalDenied.isNotEmpty()) {
                Log.i("MainActivity", "선택 권한 거부됨: ${optionalDenied.joinToString()} - 해당 기능만 제한됨")
            }
        }
    }

    // 저장된 설정에서 콜백/부재중 전송을 비활성화
    private fun disableCallbackSettings() {
        // Run by stopCallbackService so that the stored settings also show both send modes as off.
        // Any parse or write error is logged and swallowed.
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            // Flutter's shared_preferences plugin stores Dart keys in this file with a "flutter."
            // prefix, so this is the Dart key mySetting.
            val settingData = prefs.getString("flutter.mySetting", null)
            // If no settings were ever saved, nothing is written, and no empty object is created.
            if (settingData != null) {
                val jsonObj = JSONObject(settingData)
                jsonObj.put("callbackEnabled", false)
                jsonObj.put("missedCallEnabled", false)

                prefs.edit()
                    .putString("flutter.mySetting", jsonObj.toString())
                    .apply()

                Log.d("MainActivity", "설정 비활성화 완료: callbackEnabled=false, missedCallEnabled=false")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "설정 비활성화 실패: ${e.message}", e)
        }
    }

    /**
     * Never returns null. A missing or unparsable value becomes an empty JSONObject, whose opt*
     * lookups then give each caller's defaults.
     */
    private fun loadSettings(): JSONObject {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val settingData = prefs.getString("flutter.mySetting", null)

        // Corrupt JSON is logged and treated the same as no settings at all.
        return if (settingData != null) {
            try {
                JSONObject(settingData)
            } catch (e: Exception) {
                Log.e("MainActivity", "mySetting 파싱 오류: ${e.message}")
                JSONObject()
            }
        } else {
            JSONObject()
        }
    }

    /**
     * Called from both onNewIntent and onResume, so it must be safe to run more than once for the
     * same intent. Removing the extra makes the second run find nothing.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_callback_tab", false) == true) {
            // The tab switch is posted 500 ms later on the main looper instead of being sent at
            // once, and the extra is removed right away so a later onResume does not post it
            // again.
            Log.d("MainActivity", "알림에서 진입 - 콜백설정 탭으로 이동")
            // 잠시 딜레이 후 탭 이동
            Handler(Looper.getMainLooper()).postDelayed({
                openCallbackTab()
            }, 500)
            // 이벤트 소비 (중복 이동 방지)
            intent.removeExtra("open_callback_tab")
        }
    }

    /**
     * True only when every entry of permissionList is granted, including optional ones such as
     * contacts or media.
     */
    private fun hasAllPermissions(): Boolean =
        permissionList.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Counts every test message in mySetting. Today's count restarts from zero whenever the stored
     * lastUpdateDate differs from the current local yyyy-MM-dd string.
     */
    private fun updateCallbackCounters() {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Formats the current date in the device's default time zone, so the rollover follows
        // local midnight.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // mySetting JSON 로드
        val curr = prefs.getString("flutter.mySetting", "{}")
        // A missing key uses the "{}" default, and unparsable JSON becomes an empty object. Either
        // way the counters start from zero, and other settings keys are lost when the object is
        // written back.
        val json = try {
            JSONObject(curr ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }

        // 날짜 변경 감지하여 todayCallbacks 초기화
        val lastUpdateDate = json.optString("lastUpdateDate", "")
        // For example, if the stored todayCallbacks is 5 but lastUpdateDate is a different day,
        // the count resets to 0 and becomes 1 below. A stored totalCallbacks of 40 becomes 41.
        val todayCallbacks = if (lastUpdateDate != today) {
            Log.d("MainActivity", "테스트 메시지 전송 시 날짜 변경 감지: $lastUpdateDate -> $today")
            0
        } else {
            json.optInt("todayCallbacks", 0)
        }
        
        // Both counters are incremented before they are written, so the stored values include the
        // message that was just sent.
        val newToday = todayCallbacks + 1
        val newTotal = json.optInt("totalCallbacks", 0) + 1

        // JSON 업데이트
        json.put("todayCallbacks", newToday)
        json.put("totalCallbacks", newTotal)
        json.put("lastUpdateDate", today)

        // apply writes asynchronously. The Dart side may still hold its own cached copy of
        // mySetting until it reloads.
        editor.putString("flutter.mySetting", json.toString())
        editor.apply()

        Log.d("MainActivity", "mySetting 업데이트: $json")
        Log.d("MainActivity", "테스트 메시지 카운터 증가: 오늘=$newToday, 전체=$newTotal")
    }

    /**
     * NEW_TASK is added to the intent. Opening the screen from within this activity does not
     * itself require it.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Does nothing below API 23, where battery optimisation does not exist, and does nothing when
     * the app is already exempt.
     */
    private fun requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(PowerManager::class.java)

            // The request screen is opened only when the app is not yet exempt, which avoids
            // showing the system dialog for no reason.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                    Log.d("MainActivity", "배터리 최적화 제외 요청 화면 열기")
                } catch (e: Exception) {
                    Log.e("MainActivity", "배터리 최적화 제외 요청 실패: ${e.message}")
                }
            } else {
                Log.d("MainActivity", "이미 배터리 최적화에서 제외됨")
            }
        }
    }

    /**
     * Asks once for every missing permission, required or optional, but returns whether the
     * required ones were already granted. The user's answer arrives later in
     * onRequestPermissionsResult.
     */
    private fun requestMissingPermissions(): Boolean {
        // 필수 권한과 선택 권한 구분
        val requiredPermissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS
        )
        
        // Below API 33 the optional list is the two storage permissions, contacts and call log.
        // From API 33 on, it is notifications, the two media permissions, contacts and call log.
        val optionalPermissions = mutableListOf<String>().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            add(Manifest.permission.READ_CONTACTS)
            // READ_CALL_LOG is optional here, as it is when the service starts, though
            // permissionList holds it.
            add(Manifest.permission.READ_CALL_LOG)
        }
        
        // 필수 권한 체크
        val missingRequired = requiredPermissions.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
        }
        
        // 선택 권한 체크
        val missingOptional = optionalPermissions.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
        }

        // Required permissions come first in the combined array. The system may show the dialogs
        // in its own order.
        val allMissing = missingRequired + missingOptional
        return if (allMissing.isNotEmpty()) {
            Log.d("PermissionCheck", "필수 권한 누락: ${missingRequired.joinToString()}")
            Log.d("PermissionCheck", "선택 권한 누락: ${missingOptional.joinToString()}")
            ActivityCompat.requestPermissions(
                this,
                allMissing.toTypedArray(),
                permissionRequestCode
            )
            // For example, if only READ_CONTACTS is missing, it is requested and this still
            // returns true. If SEND_SMS is missing, it is requested and this returns false.
            missingRequired.isEmpty()  // 필수 권한이 모두 있으면 true 반환
        } else {
            Log.d("PermissionCheck", "모든 권한이 허용됨")
            true
        }
    }

    /**
     * Order matters: the stop flag is set on the sender before the service is stopped, the health
     * check is cancelled so it cannot restart the service, and the stored flags are cleared last
     * so the next start from settings begins disabled.
     */
    private fun stopCallbackService() {
        // The stop flag is set first so that the sender already treats the stop as intended when
        // the service is stopped.
        CallbackService.MessageSender.setStopRequested(true)
        stopService(Intent(this, CallbackService::class.java))
        
        // WorkManager 헬스체크 취소
        HealthCheckScheduler.cancelHealthCheck(this)
        Log.d("MainActivity", "WorkManager 헬스체크 취소 완료")
        
        // Clearing the flags means that a later startCallbackService reads both modes as disabled
        // until Dart saves new settings.
        disableCallbackSettings()
    }

    /**
     * Uses the application context rather than the activity. Any exception from sendMessage
     * becomes false instead of escaping to the channel handler.
     */
    private fun sendDirectSms(phoneNumber: String, message: String, recipientName: String): Boolean {
        return try {
            Log.d("MainActivity", "네이티브 직접 SMS 발송 시작 - $recipientName ($phoneNumber)")
            
            // CallbackService의 messageSender를 통해 SMS 발송
            CallbackService.MessageSender.sendMessage(
                context = this.applicationContext, // Application Context 사용
                phoneNumber = phoneNumber,
                title = "", // 빈 제목
                message = message,
                imagePath = null // 이미지 없음
            )
            
            Log.d("MainActivity", "네이티브 직접 SMS 발송 완료 - $recipientName ($phoneNumber)")
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "네이티브 직접 SMS 발송 예외 - $recipientName ($phoneNumber): ${e.message}", e)
            false
        }
    }

    private fun startCallbackService(): Boolean {
        // 권한 최소 체크
        if (!hasAllPermissions() && !requestMissingPermissions()) {
            // Reached only when some permission is missing and a required one (phone state or SMS)
            // is also missing. Missing optional ones alone still let the service start, after the
            // permission dialog is requested.
            Log.e("MainActivity", "필수 권한이 부족하여 서비스 시작 실패.")
            return false
        }

        // SharedPreferences / 설정 데이터 읽기
        val json = loadSettings()

        // These keys and defaults mirror the arguments of updateSettingsWithMultipleMedia. Note
        // that callback media is stored under "mediaPaths" but sent to the service as
        // "callbackMediaPaths".
        val callbackEnabled = json.optBoolean("callbackEnabled", false)
        val callbackTitle = json.optString("callbackTitle", "")
        val callbackMessage = json.optString("callbackMessage", "")
        // optJSONArray returns null for a missing key or a non-array value, and that null becomes
        // an empty list below.
        val callbackMediaArray = json.optJSONArray("mediaPaths")

        val missedEnabled = json.optBoolean("missedCallEnabled", false)
        val missedTitle = json.optString("missedCallTitle", "")
        val missedMessage = json.optString("missedCallMessage", "")
        val missedMediaArray = json.optJSONArray("missedCallMediaPaths")

        val phoneType = json.optString("phoneType", "both")
        val preventDuplicate = json.optBoolean("preventDuplicateSending", true)

        // 미디어 경로 배열로부터 리스트 생성
        val callbackMediaPaths: List<String> = callbackMediaArray?.let { arr ->
            List(arr.length()) { arr.getString(it) }
        } ?: emptyList()

        // getString on each index throws if an entry is not a string. That exception is not caught
        // in this method.
        val missedMediaPaths: List<String> = missedMediaArray?.let { arr ->
            List(arr.length()) { arr.getString(it) }
        } ?: emptyList()

        // 메시지 또는 미디어 설정 여부 판정
        val callbackHasContent = callbackMessage.isNotEmpty() || callbackMediaPaths.isNotEmpty()
        // A mode counts as configured when it has message text or at least one media path. Its
        // title alone does not count.
        val missedHasContent = missedMessage.isNotEmpty() || missedMediaPaths.isNotEmpty()

        // The check ignores the enabled flags. For example, callback disabled with empty text but
        // a missed-call message set still starts the service, and both modes empty refuses it even
        // if both are enabled.
        if (!callbackHasContent && !missedHasContent) {
            Log.e("MainActivity", "메시지 또는 미디어가 설정되지 않아 서비스 시작 실패.")
            return false
        }

        // 서비스 시작
        val serviceIntent = Intent(this, CallbackService::class.java).apply {
            // Both modes' settings are passed as extras, so the service gets them even though it
            // is a separate component that receives only the intent.
            putExtra("callbackEnabled", callbackEnabled)
            putExtra("callbackTitle", callbackTitle)
            putExtra("callbackMessage", callbackMessage)
            // Media arrays are added only when non-empty, so the service finds an absent extra
            // rather than an empty array.
            if (callbackMediaPaths.isNotEmpty()) {
                putExtra("callbackMediaPaths", callbackMediaPaths.toTypedArray())
            }

            putExtra("missedCallEnabled", missedEnabled)
            putExtra("missedCallTitle", missedTitle)
            putExtra("missedCallMessage", missedMessage)
            if (missedMediaPaths.isNotEmpty()) {
                putExtra("missedCallMediaPaths", missedMediaPaths.toTypedArray())
            }

            putExtra("phoneType", phoneType)
            putExtra("preventDuplicateSending", preventDuplicate)
        }
        // From API 26 on, a service started in the background must go through
        // startForegroundService, which requires the service to call startForeground shortly after
        // it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        // WorkManager 헬스체크 예약
        HealthCheckScheduler.scheduleHealthCheck(this)

        Log.d("MainActivity", "서비스 시작됨 - 통화종료후: $callbackEnabled, 부재중: $missedEnabled")
        Log.d("MainActivity", "WorkManager 헬스체크 예약 완료")

        return true
    }

    /**
     * Delivered while the activity is already running. Here the new intent is handled directly,
     * without replacing the activity's stored intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Covers a launch from the notification, where the extra is on the activity's own intent.
     * After the first run consumes the extra, later resumes find nothing to do.
     */
    override fun onResume() {
        super.onResume()
        handleIntent(intent)
    }
}
