package com.alredor.callbackpro

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.api.ApiClient
import app.api.HeartbeatStore
import app.api.MmsSender
import app.api.SmsHistoryStore
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-instance state (telephony listener, wake lock, call tracking, coroutine scope) lives in the
 * class body, while settings and senders live in the companion, so static callers and a later
 * service instance see the same values.
 */
class CallbackService : Service() {

    /**
     * Companion fields are process-wide; onStartCommand writes them through applySettings, and the
     * listener callbacks and main-dispatcher coroutines read them.
     */
    companion object MessageSender {
        /**
         * Set to true only after startForeground succeeds in onStartCommand and back to false in
         * onDestroy; outside code reads it through isRunning.
         */
        private var serviceRunning: Boolean = false
        /**
         * Read once in onDestroy to choose between the "service stopped" alert and a quiet stop,
         * then cleared so that a later unexpected stop alerts again.
         */
        private var stopRequested: Boolean = false
        /**
         * Gates post-call sending in handleIdleState and, together with missedCallEnabled, picks
         * the foreground notification text.
         */
        private var callbackEnabled: Boolean = false
        /**
         * The title, message and media fields in this block can be read from outside but are
         * written only by applySettings; an empty message makes sendCallbackMessage or
         * sendMissedCallMessage do nothing.
         */
        var callbackTitle: String = ""
            private set
        var callbackMessage: String = ""
            private set
        /**
         * Null and an empty list both count as no media; showCallbackSentNotification picks its
         * SMS or MMS label from this list's size.
         */
        var callbackMediaPaths: List<String>? = null
            private set
        /**
         * Gates the missed-call branch of handleIdleState; it is not checked again inside
         * sendMissedCallMessage.
         */
        private var missedCallEnabled: Boolean = false
        var missedCallTitle: String = ""
            private set
        var missedCallMessage: String = ""
            private set
        var missedCallMediaPaths: List<String>? = null
            private set
        /**
         * Read by shouldSendForCallDirection; any value other than "incoming" or "outgoing"
         * behaves like "both".
         */
        private var phoneType: String = "both" // "both", "incoming", "outgoing"
        /**
         * Set only when a call rings while no call is in progress. At off-hook, a non-null value
         * marks the call as incoming. At idle with no call in progress, it marks a missed call.
         * Every idle path that uses it clears it.
         */
        private var ringingNumber: String? = null
        /**
         * Created on first use by any send helper or warmUpService, and replaced unconditionally
         * in onCreate, so all sends share one instance after the service starts.
         */
        private var smsSender: MmsSender? = null
        /**
         * Assigned in onCreate or warmUpService; the reporting call sites use ?., so reports are
         * skipped while it is null.
         */
        var errorReporter: ApiClient? = null
            private set
        /**
         * Only stored and exposed through isPreventDuplicateSending; the start-intent default is
         * also true.
         */
        private var preventDuplicateSending: Boolean = true // 중복 발송 방지 설정
        
        /**
         * Created in onCreate or warmUpService; other classes read it through the public getter.
         */
        var smsHistoryStore: SmsHistoryStore? = null
            private set

        /**
         * Reports only the companion flag, which onDestroy clears; it does not query the system
         * for running services.
         */
        val isRunning: Boolean
            get() = serviceRunning

        val isPreventDuplicateSending: Boolean
            get() = preventDuplicateSending

        /**
         * A caller that stops the service deliberately sets this first; onDestroy reads it once
         * and then resets it to false.
         */
        fun setStopRequested(requested: Boolean) {
            stopRequested = requested
        }

        // 통화종료후 설정만 업데이트 (서비스는 사용자가 별도로 시작)
        fun applySettings(
            callbackEnabled: Boolean,
            callbackTitle: String,
            callbackMessage: String,
            callbackMediaPaths: List<String>?,
            missedCallEnabled: Boolean,
            missedCallTitle: String,
            missedCallMessage: String,
            missedCallMediaPaths: List<String>?,
            phoneType: String,
            preventDuplicateSending: Boolean
        ) {
            // The parameters shadow the companion fields, so each assignment names CallbackService
            // explicitly. Without the qualifier the parameter would be assigned to itself and the
            // setting would never change. All ten values are replaced on every call; there is no
            // partial update.
            CallbackService.callbackEnabled = callbackEnabled
            CallbackService.callbackTitle = callbackTitle
            CallbackService.callbackMessage = callbackMessage
            CallbackService.callbackMediaPaths = callbackMediaPaths
            CallbackService.missedCallEnabled = missedCallEnabled
            CallbackService.missedCallTitle = missedCallTitle
            CallbackService.missedCallMessage = missedCallMessage
            CallbackService.missedCallMediaPaths = missedCallMediaPaths
            CallbackService.phoneType = phoneType
            CallbackService.preventDuplicateSending = preventDuplicateSending
            
            // These logs print message text and media counts; a null media list is logged as 0.
            android.util.Log.d("CallbackService", "통화종료후 설정 - enabled: $callbackEnabled, title: $callbackTitle, message: $callbackMessage, mediaCount: ${callbackMediaPaths?.size ?: 0}")
            android.util.Log.d("CallbackService", "부재중 설정 - enabled: $missedCallEnabled, title: $missedCallTitle, message: $missedCallMessage, mediaCount: ${missedCallMediaPaths?.size ?: 0}")
            android.util.Log.d("CallbackService", "전화 유형 설정 - phoneType: $phoneType")
            android.util.Log.d("CallbackService", "중복 발송 방지 설정 - preventDuplicateSending: $preventDuplicateSending")
        }

        /**
         * Creates the shared sender from the given context if none exists yet. An exception from
         * construction or from the send call is logged and swallowed, so the caller gets no
         * failure signal.
         */
        fun sendMessage(
            context: Context,
            phoneNumber: String,
            title: String,
            message: String,
            imagePath: String?
        ) {
            // Both branches call sendMmsAsync; the branch only changes the log line and whether
            // the image path or null is passed.
            try {
                if (smsSender == null) {
                    smsSender = MmsSender(context)
                }
                
                // 이미지가 있으면 MMS로, 없으면 SMS로 처리
                if (!imagePath.isNullOrEmpty()) {
                    android.util.Log.d("CallbackService", "Sending MMS with image to $phoneNumber")
                    smsSender?.sendMmsAsync(phoneNumber, title, message, imagePath)
                } else {
                    android.util.Log.d("CallbackService", "Sending SMS to $phoneNumber")
                    smsSender?.sendMmsAsync(phoneNumber, title, message, null)
                }
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "Failed to send message: ${e.message}")
            }
        }
        
        /**
         * Same lazy sender setup as sendMessage, but always calls sendMmsSync and passes the image
         * path unchanged, whether it is null or not.
         */
        fun sendMeetingMessage(
            context: Context,
            phoneNumber: String,
            title: String,
            message: String,
            imagePath: String?
        ) {
            try {
                if (smsSender == null) {
                    smsSender = MmsSender(context)
                }
                
                android.util.Log.d("CallbackService", "Sending meeting message to $phoneNumber")
                smsSender?.sendMmsSync(phoneNumber, title, message, imagePath)
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "Failed to send meeting message: ${e.message}")
            }
        }
        
        /**
         * 복수 미디어를 지원하는 메시지 전송
         */
        fun sendMessageWithMedia(
            context: Context,
            phoneNumber: String,
            title: String,
            message: String,
            mediaFiles: List<String>?
        ) {
            // A null or empty list goes to sendMmsAsync with no media. Any other list, even with a
            // single path, goes to sendMultipleMms with true as its last argument.
            try {
                if (smsSender == null) {
                    smsSender = MmsSender(context)
                }
                
                if (mediaFiles.isNullOrEmpty()) {
                    android.util.Log.d("CallbackService", "Sending SMS to $phoneNumber")
                    smsSender?.sendMmsAsync(phoneNumber, title, message, null)
                } else {
                    android.util.Log.d("CallbackService", "Sending MMS with ${mediaFiles.size} media files to $phoneNumber")
                    smsSender?.sendMultipleMms(phoneNumber, title, message, mediaFiles, true)
                }
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "Failed to send message with multiple media: ${e.message}")
            }
        }
        
        /**
         * 회의중 메시지 전송 (복수 미디어)
         */
        fun sendMeetingMessageWithMedia(
            context: Context,
            phoneNumber: String,
            title: String,
            message: String,
            mediaFiles: List<String>?
        ) {
            // Unlike sendMessageWithMedia, this does not branch on the list: a null or empty list
            // is passed straight to sendMmsWithMediaList.
            try {
                if (smsSender == null) {
                    smsSender = MmsSender(context)
                }
                
                android.util.Log.d("CallbackService", "Sending meeting message with multiple media to $phoneNumber")
                smsSender?.sendMmsWithMediaList(phoneNumber, title, message, mediaFiles)
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "Failed to send meeting message with multiple media: ${e.message}")
            }
        }

        /**
         * Shows the message as a toast from the service, posted to the main looper so any caller
         * thread may use it.
         */
        fun showToast(service: CallbackService, message: String) {
            // The posted lambda holds the service reference until the main looper runs it.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(service, message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Sets up what the sends use (sender, error reporter, history store) when onCreate has not
         * done so yet; returns true when anything had to be created.
         */
        fun warmUpService(service: CallbackService, context: Context = service): Boolean {
            // Each of the three objects is checked separately. For example, with a sender present
            // and a null history store, only the store is created and the method returns true.
            var created = false
            if (smsSender == null) { smsSender = MmsSender(context); created = true }
            if (errorReporter == null) { errorReporter = ApiClient(context); created = true }
            if (smsHistoryStore == null) { smsHistoryStore = SmsHistoryStore(context); created = true }
            return created
        }
    }

    // 최근 통화 이력 데이터 클래스 (CallLog에서 읽은 정보)
    data class LastCall(val number: String, val type: Int)

    /**
     * Assigned in onCreate before any register or unregister call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var telephonyManager: TelephonyManager
    /**
     * Stays null if setupPhoneStateListener throws; registerPhoneStateListener then hands null to
     * listen.
     */
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Held with no timeout from onCreate until releaseWakeLock in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Used only to log the previous-to-new transition; it is updated after each state has been
     * handled.
     */
    private var lastCallState: Int = TelephonyManager.CALL_STATE_IDLE
    // When the phone last went idle; call-log entries dated before it belong to earlier calls.
    private var idleSince: Long = 0L
    // 통화 전송 관련 변수들
    private var callInProgress: Boolean = false  // 현재 통화 진행 중인지 추적
    /**
     * May stay null through a whole outgoing call when no number is reported; handleIdleState then
     * looks the number up in the call log.
     */
    private var activeCallNumber: String? = null // 현재 진행 중인 통화의 번호
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings. Cancelling the
     * job in onDestroy stops the heartbeat loop and any send or call-log coroutines still in
     * flight.
     */
    private val job = SupervisorJob()
    /**
     * Main.immediate runs a coroutine launched from the main thread at once, up to its first
     * suspension, instead of posting it.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)
    
    // 통화 중 대기 전화 번호
    private val pendingCalls = mutableSetOf<String>()
    
    /**
     * Start-only service: binding is not supported, so bindService callers get no IBinder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // Hands the message to the same display as showToast.
    fun forwardMessage(message: String) = showToast(this, message)

    /**
     * The order matters: channels must exist before any notification uses them, and
     * telephonyManager must be set before onStartCommand registers the listener. The heartbeat
     * starts here even if onStartCommand later stops the service; it runs until onDestroy cancels
     * the job.
     */
    override fun onCreate() {
        super.onCreate()
        // startForeground in onStartCommand posts to this channel id, so it must exist first on
        // Android O and later.
        createCallbackChannel()
        createServiceAlertChannel()
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Replaces any sender, reporter or store already created by static calls, so all later
        // sends use these instances.
        smsSender = MmsSender(this) // MMS 센더 초기화
        errorReporter = ApiClient(this) // 에러 리포터 초기화
        smsHistoryStore = SmsHistoryStore(this)
        
        // 통화 상태 모니터링 리스너 생성
        setupPhoneStateListener()
        
        // WakeLock 획득 (백그라운드 대기 중에도 장시간 대기)
        acquireWakeLock()
        // Launched from onCreate on the main thread, so with Main.immediate the first heartbeat is
        // recorded before onCreate returns.
        startHeartbeat()
    }

    /**
     * The listener is unregistered before the job is cancelled, so no new call event can launch
     * work on a cancelled scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterPhoneStateListener()
        releaseWakeLock()
        // Stops the heartbeat and any pending sends or call-log lookups; launching on the scope
        // after this does nothing.
        job.cancel()
        // Any stop that was not flagged by setStopRequested, including a system kill that still
        // reaches onDestroy, shows the high-priority alert.
        if (!stopRequested) {
            android.util.Log.w("CallbackService", "서비스가 예상치 못하게 종료됨 - 사용자에게 알림 표시")
            showServiceStoppedNotification()
        } else {
            android.util.Log.d("CallbackService", "사용자가 의도적으로 서비스 중지함")
            stopRequested = false
        }
        // Cleared last, so isRunning stays true while the teardown steps above run.
        serviceRunning = false
        android.util.Log.d("CallbackService", "CallbackService stopped")
    }

    /**
     * Runs on every start request, so each new start intent overwrites all settings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: ""

        // These two actions end the service before startForeground is reached, and
        // START_NOT_STICKY keeps the system from recreating it.
        val isBootStart = action == "ACTION_START_AFTER_BOOT" ||
                         action == "ACTION_START_AFTER_UNLOCK"

        if (isBootStart) {
            android.util.Log.w("CallbackService", 
                "부팅/언락 경로로 FGS 시작 시도 감지 - Android 14/15 정책에 따라 종료")
            stopSelf()
            return START_NOT_STICKY
        }

        // These locals shadow the companion flags. With a null intent, as a sticky restart can
        // deliver, both stay false and the service stops itself, even though the companion may
        // still hold true values from the previous start.
        var callbackEnabled = false
        var missedCallEnabled = false
        
        if (intent != null) {
            callbackEnabled = intent.getBooleanExtra("callbackEnabled", false)
            val callbackTitle = intent.getStringExtra("callbackTitle") ?: ""
            val callbackMessage = intent.getStringExtra("callbackMessage") ?: ""
            // getStringArrayExtra returns null when the extra is absent; ?.toList() below keeps
            // that null rather than producing an empty list.
            val callbackMediaPaths = intent.getStringArrayExtra("callbackMediaPaths")
            missedCallEnabled = intent.getBooleanExtra("missedCallEnabled", false)
            val missedCallTitle = intent.getStringExtra("missedCallTitle") ?: ""
            val missedCallMessage = intent.getStringExtra("missedCallMessage") ?: ""
            val missedCallMediaPaths = intent.getStringArrayExtra("missedCallMediaPaths")
            val phoneType = intent.getStringExtra("phoneType") ?: "both"
            // A missing extra keeps duplicate prevention on.
            val preventDuplicateSending = intent.getBooleanExtra("preventDuplicateSending", true)
            
            // Must run before buildForegroundNotification, which reads the companion flags to
            // choose its text.
            applySettings(
                callbackEnabled, callbackTitle, callbackMessage, callbackMediaPaths?.toList(),
                missedCallEnabled, missedCallTitle, missedCallMessage, missedCallMediaPaths?.toList(),
                phoneType, preventDuplicateSending
            )
            
            android.util.Log.d("CallbackService", "Service started with settings:")
            android.util.Log.d("CallbackService", "- 통화종료후: enabled=$callbackEnabled, title='$callbackTitle', message='$callbackMessage', mediaCount=${callbackMediaPaths?.size ?: 0}")
            android.util.Log.d("CallbackService", "- 부재중: enabled=$missedCallEnabled, title='$missedCallTitle', message='$missedCallMessage', mediaCount=${missedCallMediaPaths?.size ?: 0}")
        }

        // If either feature is on, the service enters the foreground; otherwise it stops at once.
        // For example, callbackEnabled=false with missedCallEnabled=true still starts.
        if (callbackEnabled || missedCallEnabled) {
            val notification = buildForegroundNotification()

            // On Android Q and later the data-sync service type is passed. Id 1001 is reused by
            // updateForegroundNotification, so those updates replace this notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1001, notification)
            }

            serviceRunning = true
            // Registration unregisters first, so repeated start commands never leave two
            // registrations.
            registerPhoneStateListener()
            android.util.Log.d("CallbackService", "CallbackService started (user-initiated)")
            // START_STICKY asks the system to recreate the service after a kill; the recreated
            // start usually gets a null intent, which leads to the stop branch below.
            return START_STICKY
        } else {
            android.util.Log.w("CallbackService", "callbackEnabled와 missedCallEnabled가 모두 false - 서비스 시작 중단")
            stopSelf()
            return START_NOT_STICKY
        }
    }

    /**
     * Schedules up to three independent restarts. The alarm has its own try, but a WorkManager
     * failure jumps to the outer catch and skips both the alarm and the job.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        android.util.Log.w("CallbackService", "앱이 태스크에서 제거됨 - 3중 백업 시작")
        
        try {
            // The 3-second delay lets the removal finish. The unique name with REPLACE means
            // repeated removals leave only the newest request queued.
            val restartRequest = OneTimeWorkRequestBuilder<ServiceRestartWorker>()
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build()
            
            WorkManager.getInstance(applicationContext)
                .enqueueUniqueWork(
                    "ServiceRestart",
                    ExistingWorkPolicy.REPLACE,
                    restartRequest
                )
            android.util.Log.d("CallbackService", "WorkManager 백업 예약 완료")
            
            try {
                // The alarm fires about 5000 ms after now, after the WorkManager request's
                // 3-second delay.
                val alarmManager = getSystemService(AlarmManager::class.java)
                val alarmIntent = Intent(this, ServiceRestartReceiver::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new
                // alarm replaces the previous one instead of adding a second.
                val alarmPendingIntent = PendingIntent.getBroadcast(
                    this, 0, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // From Android S on, exact alarms need the exact-alarm permission. When
                // canScheduleExactAlarms is false, no alarm is set and nothing is logged for that
                // case; older versions schedule directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 5000L,
                            alarmPendingIntent
                        )
                        android.util.Log.d("CallbackService", "AlarmManager 백업 예약 완료")
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 5000L,
                        alarmPendingIntent
                    )
                    android.util.Log.d("CallbackService", "AlarmManager 백업 예약 완료")
                }
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "AlarmManager 백업 실패: ${e.message}", e)
            }
            
            // JobScheduler is used only below Android S, as a third path beside WorkManager and
            // the alarm.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                scheduleBackupJob()
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "onTaskRemoved 백업 실패: ${e.message}", e)
        }
    }

    /**
     * Low importance with no sound or badge; both the ongoing foreground notification and the
     * "sent" notifications post here. On versions before O, nothing is created.
     */
    private fun createCallbackChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "callback_service_channel",
                "콜백 서비스",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "통화 종료 감지 및 자동 문자 발송 서비스"
                setShowBadge(false)
                setSound(null, null)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * High importance with vibration and lights; showServiceStoppedNotification posts to this
     * channel.
     */
    private fun createServiceAlertChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "service_alert_channel",
                "서비스 알림",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "서비스 중지 및 재시작 알림"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * Tapping the notification opens MainActivity. The else text is never shown from the only
     * shown caller, because onStartCommand calls this only when at least one flag is true.
     */
    private fun buildForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with the MainActivity component matches the other MainActivity
        // PendingIntents in this class, since extras are not part of the match.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // The text depends on the companion flags as applySettings has just set them.
        val contentText = when {
            callbackEnabled && missedCallEnabled -> "통화 감지 중..."
            callbackEnabled -> "통화종료후 감지 중..."
            missedCallEnabled -> "부재중 감지 중..."
            else -> "서비스 비활성화됨"
        }
        
        return androidx.core.app.NotificationCompat.Builder(this, "callback_service_channel")
            .setContentTitle("콜백 PRO")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSound(null)
            .build()
    }

    /**
     * Reposts under id 1001, replacing the foreground notification's content. This builder sets no
     * content intent, unlike buildForegroundNotification.
     */
    private fun updateForegroundNotification(contentText: String) {
        try {
            val notification = androidx.core.app.NotificationCompat.Builder(this, "callback_service_channel")
                .setContentTitle("콜백 PRO")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setOngoing(true)
                .setSound(null)
                .build()
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // notify with the foreground id updates the notification in place; it does not start a
            // second one.
            manager.notify(1001, notification)
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "updateNotification 오류: ${e.message}", e)
            // The report block runs on the service scope, so it is dropped if the job has already
            // been cancelled.
            scope.launch {
                ReportNotificationErrorBlock(e).invoke()
            }
        }
    }

    /**
     * Unregisters first, so a repeated call leaves one registration. A SecurityException from
     * listen is logged, and the service then keeps running without call events.
     */
    private fun registerPhoneStateListener() {
        try {
            // Also guards against a stale registration left by an earlier onStartCommand.
            unregisterPhoneStateListener()
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            android.util.Log.d("CallbackService", "Phone state listener registered")
        } catch (e: SecurityException) {
            android.util.Log.e("CallbackService", "Permission denied for phone state listener: ${e.message}")
        }
    }

    /**
     * Does nothing when the listener was never created, and can be called repeatedly; every
     * exception is logged and swallowed.
     */
    private fun unregisterPhoneStateListener() {
        try {
            phoneStateListener?.let {
                telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
            }
            android.util.Log.d("CallbackService", "Phone state listener unregistered")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "Error unregistering phone state listener: ${e.message}")
        }
    }

    /**
     * Only creates the listener object; it is not registered until registerPhoneStateListener
     * runs. Because it is built in onCreate on the main thread, its callbacks arrive on the main
     * looper, the same thread that runs the Main-dispatcher coroutines touching the call fields.
     */
    private fun setupPhoneStateListener() {
        try {
            phoneStateListener = object : PhoneStateListener() {
                // Each handler catches its own errors, so this outer catch mostly covers the super
                // call, the logging and the bookkeeping below.
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    try {
                        super.onCallStateChanged(state, phoneNumber)
                        android.util.Log.d("CallbackService", "Call state changed: ${callStateToString(lastCallState)} -> ${callStateToString(state)}, phoneNumber: $phoneNumber")
                        when (state) {
                            TelephonyManager.CALL_STATE_RINGING -> handleRingingState(phoneNumber)
                            TelephonyManager.CALL_STATE_OFFHOOK -> handleOffHookState(phoneNumber)
                            TelephonyManager.CALL_STATE_IDLE -> handleIdleState()
                        }
                        // Updated after the handler, so the next callback's log line shows the
                        // real transition.
                        lastCallState = state
                        // Stamped after handleIdleState has run. A call-log lookup started by that
                        // call therefore captured the previous idle time, from before this call
                        // began.
                        if (state == TelephonyManager.CALL_STATE_IDLE) idleSince = System.currentTimeMillis()
                    } catch (e: Exception) {
                        android.util.Log.e("CallbackService", "onCallStateChanged 오류: ${e.message}", e)
                        scope.launch {
                            ReportCallStateErrorBlock(e).invoke()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "setupPhoneStateListener 오류: ${e.message}", e)
            scope.launch {
                ReportPhoneListenerErrorBlock(e).invoke()
            }
        }
    }

    private fun callStateToString(state: Int): String {
        return when (state) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "UNKNOWN"
        }
    }

    /**
     * A ring with no number is only logged, so a call with a hidden number can never become a
     * missed-call send. A ring during a call (call waiting) leaves both tracked numbers unchanged.
     */
    private fun handleRingingState(phoneNumber: String?) {
        try {
            if (phoneNumber != null) {
                if (callInProgress) {
                    android.util.Log.d("CallbackService", "Call waiting detected: $phoneNumber while in call with $activeCallNumber")
                } else {
                    // Both are set together; whether ringingNumber is still set at off-hook and
                    // idle is what marks the call as incoming or missed.
                    ringingNumber = phoneNumber
                    activeCallNumber = phoneNumber
                    android.util.Log.d("CallbackService", "Incoming call from: $phoneNumber")
                }
            } else {
                android.util.Log.d("CallbackService", "handleRingingState: phoneNumber is null")
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "handleRingingState 오류: ${e.message}", e)
            scope.launch {
                ringingErrorReport(e)
            }
        }
    }

    /**
     * Only the first off-hook of a call sets up the call state; later off-hook events are only
     * logged.
     */
    private fun handleOffHookState(phoneNumber: String?) {
        try {
            // 전화번호가 제공되지 않은 경우 처리
            val detectedNumber = phoneNumber ?: ringingNumber ?: activeCallNumber
            
            // Switching to a waiting call or holding a call can produce another off-hook event;
            // this guard keeps activeCallNumber pointing at the first call.
            if (!callInProgress) {
                callInProgress = true
                activeCallNumber = detectedNumber
                
                // No ring before the first off-hook means the call was placed from this phone.
                if (ringingNumber == null) {
                    android.util.Log.d("CallbackService", "Outgoing call connected to: $activeCallNumber")
                    // 발신 전화인데 전화번호가 null인 경우 CallLog에서 나중에 조회됨
                    if (activeCallNumber == null) {
                        android.util.Log.w("CallbackService", "Outgoing call but number is null - will be retrieved from CallLog later")
                    }
                } else {
                    android.util.Log.d("CallbackService", "Incoming call answered: $activeCallNumber")
                }
            } else {
                android.util.Log.d("CallbackService", "Call state change during active call with: $activeCallNumber")
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "handleOffHookState 오류: ${e.message}", e)
            scope.launch {
                offHookErrorReport(e)
            }
        }
    }

    /**
     * callInProgress tells the two cases apart. If it is true, a call that reached off-hook has
     * ended. If it is false, a ringing call went idle without an answer and is treated as missed.
     */
    private fun handleIdleState() {
        try {
            // 실제로 진행 중이던 통화가 종료되었는지 확인
            if (callInProgress) {
                android.util.Log.d("CallbackService", "Call ended with: $activeCallNumber")
                android.util.Log.d("CallbackService", "callbackEnabled: $callbackEnabled")
                
                // 통화가 끝났고 통화종료후 전송이 활성화된 경우만 처리
                if (callbackEnabled) {
                    // Copied to a local so the reset below cannot change what is sent.
                    val targetNumber = activeCallNumber
                    if (targetNumber == null) {
                        // activeCallNumber가 null인 경우 CallLog에서 최근 통화 정보 가져오기
                        android.util.Log.d("CallbackService", "activeCallNumber is null, retrieving from CallLog")
                        // Captured now because idleSince is updated only after this handler
                        // returns, so the value marks when the phone went idle before this call
                        // started.
                        val since = idleSince
                        // The coroutine suspends for the lookup, and by the time it resumes the
                        // call fields below have been reset. It therefore uses only the looked-up
                        // entry and the current phoneType.
                        scope.launch(Dispatchers.Main) {
                            try {
                                // Up to three reads 500 ms apart run on the IO dispatcher, then
                                // the result is handled back on Main.
                                val lastCall = withContext(Dispatchers.IO) { fetchCallLogWithRetry(since) }
                                if (lastCall != null && lastCall.number.isNotEmpty()) {
                                    val callNumber = lastCall.number
                                    // Every type other than OUTGOING_TYPE, including incoming,
                                    // missed and rejected, counts as incoming for the direction
                                    // filter.
                                    val isOutgoing = lastCall.type == android.provider.CallLog.Calls.OUTGOING_TYPE
                                    
                                    android.util.Log.d("CallbackService", "CallLog 정보 - number: $callNumber, type: ${lastCall.type}, isOutgoing: $isOutgoing")
                                    
                                    if (shouldSendForCallDirection(isOutgoing)) {
                                        android.util.Log.d("CallbackService", "전화 유형 필터 통과 - phoneType: $phoneType, isOutgoing: $isOutgoing")
                                        sendCallbackMessage(callNumber)
                                    } else {
                                        android.util.Log.d("CallbackService", "전화 유형 필터로 메시지 전송 차단 - phoneType: $phoneType, isOutgoing: $isOutgoing")
                                    }
                                } else {
                                    android.util.Log.d("CallbackService", "CallLog에서 최근 통화 정보를 찾을 수 없음")
                                }
                            } catch (e: Exception) {
                                android.util.Log.e("CallbackService", "handleIdleState에서 CallLog 처리 중 오류", e)
                                errorReporter?.reportError("CallbackService.handleIdleState.callLog", e.message ?: "Unknown error", e.stackTraceToString())
                            }
                        }
                    } else {
                        try {
                            // 대기 중인 통화가 아닌 경우만 메시지 전송
                            if (!pendingCalls.contains(targetNumber)) {
                                // This inference works only because ringingNumber is cleared after
                                // this point, at the end of the ended-call branch.
                                val isOutgoing = ringingNumber == null
                                if (shouldSendForCallDirection(isOutgoing)) {
                                    android.util.Log.d("CallbackService", "전화 유형 필터 통과 - phoneType: $phoneType, isOutgoing: $isOutgoing, number: $targetNumber")
                                    sendCallbackMessage(targetNumber)
                                } else {
                                    android.util.Log.d("CallbackService", "전화 유형 필터로 메시지 전송 차단 - phoneType: $phoneType, isOutgoing: $isOutgoing")
                                }
                            } else {
                                android.util.Log.d("CallbackService", "대기 중 전화였으므로 메시지 미발송: $targetNumber")
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("CallbackService", "handleIdleState 메시지 전송 중 오류", e)
                            scope.launch {
                                idleSendMessageErrorReport(e)
                            }
                        }
                    }
                }
                
                // 대기 중인 전화가 있었다면 로그 출력 후 초기화
                if (pendingCalls.isNotEmpty()) {
                    // The set is cleared only when a call ends, so its entries last for the length
                    // of one call.
                    android.util.Log.d("CallbackService", "Had ${pendingCalls.size} pending calls during the conversation")
                    pendingCalls.clear()
                }
                
                android.util.Log.d("CallbackService", "Call END!!!! SATUS INIT")
                // These resets run synchronously before any coroutine launched above can resume,
                // so the next call starts from a clean state.
                callInProgress = false
                activeCallNumber = null
                ringingNumber = null
            } else {
                // 진행 중인 통화가 없었는데 IDLE이 된 경우 - 부재중 전화 처리
                val currentRingingNumber = ringingNumber
                // Handles a ring that never reached off-hook. The copy keeps a smart-castable
                // non-null value for the send.
                if (currentRingingNumber != null) {
                    try {
                        // 부재중 전화는 즉시 처리 (중복 방지 체크 없이)
                        if (missedCallEnabled) {
                            sendMissedCallMessage(currentRingingNumber)
                        } else {
                            android.util.Log.d("CallbackService", "부재중 메시지 전송 비활성화")
                        }
                        // Cleared even when missed-call sending is off, so a later idle event
                        // without a new ring cannot reach this branch with the old number.
                        ringingNumber = null
                    } catch (e: Exception) {
                        android.util.Log.e("CallbackService", "handleIdleState 부재중 처리 중 오류", e)
                        scope.launch {
                            missedCallErrorReport(e)
                        }
                    }
                }
            }
            
            // 서비스 상태 업데이트
            updateForegroundNotification("서비스 실행 중")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "handleIdleState 오류: ${e.message}", e)
            scope.launch {
                idleStateErrorReport(e)
            }
        }
    }

    /**
     * The checks run in this order: empty message, number prefix, exclusion list, schedule. The
     * first one that fails ends the method silently except for a log line. The preferences are
     * reparsed on every call, so settings edits apply to the next call.
     */
    private fun sendCallbackMessage(phoneNumber: String) {
        if (callbackMessage.isNotEmpty()) {
            // 특수 문자/지역번호 체크
            if (isSpecialNumber(phoneNumber)) {
                android.util.Log.d("CallbackService", "070/지역번호/특수번호이므로 메시지를 전송하지 않습니다: $phoneNumber")
                return
            }
            
            // 제외 번호 체크
            if (isExceptedNumber(phoneNumber)) {
                android.util.Log.d("CallbackService", "제외 번호이므로 메시지를 전송하지 않습니다: $phoneNumber")
                return
            }
            
            // 스케줄 체크 (공휴일 포함)
            if (!isSendingAllowedBySchedule()) {
                android.util.Log.d("CallbackService", "스케줄 설정에 의해 메시지 전송이 차단되었습니다: $phoneNumber")
                return
            }
            
            // 코루틴에서 비동기 처리
            scope.launch(Dispatchers.Main) {
                // An exception from callbackCheckTask is only logged here; it is not sent to
                // errorReporter.
                try {
                    callbackCheckTask(phoneNumber, this@CallbackService)
                } catch (e: Exception) {
                    android.util.Log.e("CallbackService", "Callback 처리 오류: ${e.message}")
                }
            }
        }
    }

    /**
     * Same four gates as sendCallbackMessage, but keyed on missedCallMessage and running
     * MissedCallCheckTask.
     */
    private fun sendMissedCallMessage(phoneNumber: String) {
        android.util.Log.d("CallbackService", "sendMissedCallMessage 호출됨 - phoneNumber: $phoneNumber")
        android.util.Log.d("CallbackService", "missedCallMessage: '$missedCallMessage'")
        
        // An empty missed-call message skips everything, including the logs for the filters below.
        if (missedCallMessage.isNotEmpty()) {
            // 특수 문자/지역번호 체크
            if (isSpecialNumber(phoneNumber)) {
                android.util.Log.d("CallbackService", "070/지역번호/특수번호이므로 부재중 메시지를 전송하지 않습니다: $phoneNumber")
                return
            }
            
            // 제외 번호 체크
            if (isExceptedNumber(phoneNumber)) {
                android.util.Log.d("CallbackService", "제외 번호이므로 메시지를 전송하지 않습니다: $phoneNumber")
                return
            }
            
            // 스케줄 체크 (공휴일 포함)
            if (!isSendingAllowedBySchedule()) {
                android.util.Log.d("CallbackService", "스케줄 설정에 의해 메시지 전송이 차단되었습니다: $phoneNumber")
                return
            }
            
            // 코루틴에서 비동기 처리
            scope.launch(Dispatchers.Main) {
                try {
                    MissedCallCheckTask(phoneNumber, this@CallbackService).invoke()
                } catch (e: Exception) {
                    android.util.Log.e("CallbackService", "Callback 처리 오류: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns the newest call-log entry dated at or after the cutoff. It returns null when
     * READ_CALL_LOG is not granted, when no row matches, when the newest row has no number, or
     * when the query fails.
     */
    private fun readRecentCallLog(since: Long, lookbackSeconds: Int = 300): LastCall? {
        // READ_CALL_LOG 권한 확인
        if (checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            android.util.Log.w("CallbackService", "READ_CALL_LOG permission not granted")
            return null
        }
        
        // The Long literal keeps the product from overflowing Int; the default 300 seconds gives a
        // cutoff 300000 ms before now, or later at since.
        val cutoff = maxOf(System.currentTimeMillis() - (lookbackSeconds * 1000L), since)
        // Only three columns are read; DATE is used for the cutoff and the log line, not returned.
        val projection = arrayOf(
            android.provider.CallLog.Calls.NUMBER,
            android.provider.CallLog.Calls.TYPE,
            android.provider.CallLog.Calls.DATE
        )
        // The cutoff goes in as a bound argument; DATE holds epoch milliseconds, the same unit as
        // currentTimeMillis.
        val selection = "${android.provider.CallLog.Calls.DATE} >= ?"
        val selectionArgs = arrayOf(cutoff.toString())
        
        // A null cursor from query makes the whole expression null.
        return try {
            contentResolver.query(
                android.provider.CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "${android.provider.CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // DESC ordering makes the first row the newest; older rows in the window are
                    // never looked at.
                    val number = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.NUMBER))
                    
                    // This return leaves readRecentCallLog itself, out of the inline use block,
                    // and use still closes the cursor. An empty number is not retried against
                    // older rows.
                    if (number.isNullOrEmpty()) {
                        android.util.Log.w("CallbackService", "CallLog entry has null or empty number")
                        return null
                    }
                    
                    val type = cursor.getInt(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.TYPE))
                    val date = cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.DATE))
                    android.util.Log.d("CallbackService", "Found call in log - number: $number, type: $type, date: $date")
                    LastCall(number, type)
                } else {
                    android.util.Log.d("CallbackService", "No recent calls found in CallLog")
                    null
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "CallLog read failed: ${e.message}", e)
            null
        }
    }
    
    /**
     * CallLog 기록이 늦게 반영될 수 있으므로 일정 간격으로 여러 번 조회
     */
    private suspend fun fetchCallLogWithRetry(since: Long, maxRetries: Int = 3, retryDelayMs: Long = 500): LastCall? {
        // Each attempt recomputes the cutoff from the current time. A failed attempt is followed
        // by a delay even after the last attempt, so three misses take about 1500 ms before null
        // is returned.
        for (attempt in 0 until maxRetries) {
            val result = readRecentCallLog(since)
            if (result != null) {
                return result
            }
            // delay cancels with the service scope, so a lookup pending at onDestroy ends early.
            delay(retryDelayMs)
            android.util.Log.d("CallbackService", "Retry CallLog fetch ${attempt + 1}/$maxRetries")
        }
        
        return null
    }

    /**
     * Works on digits only. For example, "02-123-4567" becomes "021234567", which matches "02",
     * and "010-1234-5678" matches no prefix. An input with no digits becomes "" and returns false.
     */
    private fun isSpecialNumber(phoneNumber: String): Boolean {
        // Removing every non-digit means "+82 2 ..." becomes "822...", which matches none of the
        // domestic prefixes below.
        val digits = phoneNumber.replace("[^0-9]".toRegex(), "")
        // VoIP 070 필터
        if (digits.startsWith("070")) return true
        // 지역번호 필터
        val regionCodes = listOf("02","031","032","033","041","042","043","044","051","052","053","054","055","061","062","063","064")
        // Region codes are matched as prefixes of the whole number, so any number starting with
        // these digits is filtered.
        if (regionCodes.any { digits.startsWith(it) }) return true
        // 특수번호 필터
        val serviceCodes = listOf("080","1588","1577","1600","1601","1602","1603","1604","1605","1606","1607","1608","1609")
        if (serviceCodes.any { digits.startsWith(it) }) return true
        return false
    }
    
    /**
     * Compares digits only, exactly: "010-1234-5678" matches an entry of "01012345678", but a
     * number with a country prefix does not. Any parse or read error returns false, so nobody is
     * excluded.
     */
    private fun isExceptedNumber(phoneNumber: String): Boolean {
        try {
            // The Flutter shared_preferences plugin stores keys in this file with a "flutter."
            // prefix, which is why the key is read as "flutter.mySetting".
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val mySettingJson = prefs.getString("flutter.mySetting", null)
            
            if (mySettingJson != null) {
                val settingJson = JSONObject(mySettingJson)
                val exceptList = settingJson.optJSONArray("except_list")
                
                if (exceptList != null) {
                    val cleanNumber = phoneNumber.replace("[^0-9]".toRegex(), "")
                    
                    for (i in 0 until exceptList.length()) {
                        // getJSONObject throws if an element is not an object, which ends the
                        // whole scan through the catch with false.
                        val exceptItem = exceptList.getJSONObject(i)
                        val exceptPhone = exceptItem.optString("phone", "")
                        val cleanPhone = exceptPhone.replace("[^0-9]".toRegex(), "")
                        
                        // The first match returns true; the remaining entries are not checked.
                        if (cleanNumber == cleanPhone) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 예외 발생시 제외 기능이 동작하지 않도록 false 반환
        }
        
        return false
    }
    
    /**
     * 공휴일 체크 함수
     */
    private fun isHoliday(): Boolean {
        // Uses the device's default time zone and checks only the two fixed dates below; moving
        // holidays are not covered.
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH) + 1 // Calendar.MONTH는 0부터 시작
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        
        // 고정 공휴일 체크 (1월 1일 신정, 12월 25일 성탄절)
        return (month == 1 && day == 1) ||   // 신정
                (month == 12 && day == 25)   // 성탄절
    }
    
    /**
     * 스케줄 체크 함수
     */
    private fun isSendingAllowedBySchedule(): Boolean {
        // Allows sending when there is no setting, no schedule object, the schedule is disabled,
        // or any error occurs. Otherwise the checks run in the order time window, days, weekend,
        // holiday, and the first failure returns false.
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val mySettingJson = prefs.getString("flutter.mySetting", null)
            
            if (mySettingJson != null) {
                val settingJson = JSONObject(mySettingJson)
                val scheduleJson = settingJson.optJSONObject("schedule")
                
                if (scheduleJson != null) {
                    // A schedule object without "enabled" counts as disabled, so sending is
                    // allowed.
                    val enabled = scheduleJson.optBoolean("enabled", false)
                    
                    // 스케줄이 비활성화되어 있으면 항상 발송 가능
                    if (!enabled) {
                        return true
                    }
                    
                    // All checks use the default time zone at the moment of the call, not the time
                    // the call ended.
                    val calendar = Calendar.getInstance()
                    val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                    val currentMinute = calendar.get(Calendar.MINUTE)
                    val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                    
                    // 1. 시간 체크
                    val startTimeObj = scheduleJson.optJSONObject("startTime")
                    val endTimeObj = scheduleJson.optJSONObject("endTime")
                    
                    if (startTimeObj != null && endTimeObj != null) {
                        // The 9:00 and 22:00 defaults apply only when these keys are missing
                        // inside objects that do exist; if either object is missing, the time
                        // check is skipped.
                        val startHour = startTimeObj.optInt("hour", 9)
                        val startMinute = startTimeObj.optInt("minute", 0)
                        val endHour = endTimeObj.optInt("hour", 22)
                        val endMinute = endTimeObj.optInt("minute", 0)
                        
                        // Times are minutes since midnight. With 9:00 to 22:00, the window is 540
                        // to 1320: 22:00 (1320) is allowed because both ends are inclusive, and
                        // 22:01 (1321) is blocked.
                        val currentTimeMinutes = currentHour * 60 + currentMinute
                        val startTimeMinutes = startHour * 60 + startMinute
                        val endTimeMinutes = endHour * 60 + endMinute
                        
                        // 현재 시간이 허용된 시간 범위 내에 있는지 확인; a start after the end is an
                        // overnight window.
                        val outsideWindow = if (startTimeMinutes <= endTimeMinutes) currentTimeMinutes < startTimeMinutes || currentTimeMinutes > endTimeMinutes
                            else currentTimeMinutes < startTimeMinutes && currentTimeMinutes > endTimeMinutes
                        // Overnight example: start 22:00 (1320) and end 06:00 (360). At 23:00
                        // (1380), the time is not before 1320, so sending is allowed. At 12:00
                        // (720), it is both before 1320 and after 360, so it is blocked.
                        if (outsideWindow) {
                            android.util.Log.d("CallbackService", "현재 시간이 허용된 시간 범위를 벗어남")
                            return false
                        }
                    }
                    
                    // 2. 요일 체크
                    val selectedDays = scheduleJson.optJSONArray("selectedDays")
                    // A present but empty array leaves the allowed set empty, so every day is
                    // blocked. A missing array skips the day check.
                    if (selectedDays != null) {
                        val allowedDays = mutableSetOf<Int>()
                        
                        // 요일 매핑 (JSON은 월(1) ~ 일(7), Calendar는 일(1) ~ 토(7))
                        for (i in 0 until selectedDays.length()) {
                            // A non-numeric element throws, and the outer catch then allows
                            // sending.
                            allowedDays.add(selectedDays.getInt(i))
                        }
                        
                        // Calendar의 요일을 JSON 형식으로 변환
                        val jsonDayOfWeek = when (currentDayOfWeek) {
                            // Calendar numbers Sunday as 1 while the JSON uses 7, so Sunday
                            // converts to 7 and Monday to 1.
                            Calendar.MONDAY -> 1
                            Calendar.TUESDAY -> 2
                            Calendar.WEDNESDAY -> 3
                            Calendar.THURSDAY -> 4
                            Calendar.FRIDAY -> 5
                            Calendar.SATURDAY -> 6
                            Calendar.SUNDAY -> 7
                            else -> 1
                        }
                        
                        if (!allowedDays.contains(jsonDayOfWeek)) {
                            android.util.Log.d("CallbackService", "현재 요일이 선택된 요일이 아님: $jsonDayOfWeek")
                            return false
                        }
                    }
                    
                    // 3. 주말 차단 체크
                    val weekendBlock = scheduleJson.optBoolean("weekendBlock", false)
                    // Applies even when the day list allows Saturday or Sunday; a missing key
                    // means no weekend block.
                    if (weekendBlock && (currentDayOfWeek == Calendar.SATURDAY || currentDayOfWeek == Calendar.SUNDAY)) {
                        android.util.Log.d("CallbackService", "주말 발송 차단 설정에 의해 차단됨")
                        return false
                    }
                    
                    // 4. 공휴일 차단 체크 (기본값: 차단)
                    val holidayBlock = scheduleJson.optBoolean("holidayBlock", true)
                    // A missing holidayBlock key defaults to blocking on the fixed holidays.
                    if (holidayBlock && isHoliday()) {
                        android.util.Log.d("CallbackService", "공휴일 발송 차단 설정에 의해 차단됨")
                        return false
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "스케줄 체크 오류: ${e.message}")
        }
        
        return true
    }
    
    /**
     * The loop runs on the main thread through the service scope, recording a timestamp about
     * every 60 seconds. It ends when onDestroy cancels the job, either at the isActive check or
     * during the delay.
     */
    private fun startHeartbeat() {
        scope.launch {
            // A failed recordHeartbeat is logged and retried on the next pass; the loop keeps
            // going.
            while (isActive) {
                try { 
                    val appContext = this@CallbackService.applicationContext
                    HeartbeatStore.INSTANCE.recordHeartbeat(appContext, System.currentTimeMillis())
                    android.util.Log.d("CallbackService", "Heartbeat updated")
                } catch (e: Exception) { 
                    android.util.Log.e("CallbackService", "Heartbeat 갱신 실패: ${e.message}")
                }
                delay(60_000)
            }
        }
    }
    
    /**
     * A partial wake lock keeps the CPU running with the screen off. It is acquired once per
     * onCreate and has no timeout.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // If newWakeLock throws, the field keeps its previous value and nothing is acquired.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "CallbackService::WakeLock"
            )
            // Not acquired with a timeout, so it stays held until releaseWakeLock runs.
            wakeLock?.acquire()
            android.util.Log.d("CallbackService", "WakeLock acquired")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "Failed to acquire WakeLock: ${e.message}")
        }
    }
    
    /**
     * WakeLock 해제
     */
    private fun releaseWakeLock() {
        // The isHeld check keeps release from throwing when the lock was never acquired or has
        // already been released.
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    android.util.Log.d("CallbackService", "WakeLock released")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "Failed to release WakeLock: ${e.message}")
        }
    }
    
    /**
     * 서비스 중지 알림 표시
     */
    private fun showServiceStoppedNotification() {
        // Posts under fixed id 9998 on the alert channel, so repeated unexpected stops replace one
        // alert. Tapping opens MainActivity with the open_callback_tab extra and dismisses the
        // alert.
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("open_callback_tab", true)
            }
            // Intent flags and extras are not part of PendingIntent matching. Request code 0
            // therefore matches the other MainActivity PendingIntents here, and
            // FLAG_UPDATE_CURRENT writes this intent's extras into the shared one.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = androidx.core.app.NotificationCompat.Builder(this, "service_alert_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("⚠️ 콜백 서비스가 중지되었습니다")
                .setContentText("통화 감지를 계속하려면 탭하여 서비스를 다시 시작하세요")
                .setStyle(androidx.core.app.NotificationCompat.BigTextStyle()
                    .bigText("백그라운드에서 서비스가 중지되었습니다.\n\n통화 종료 후 자동 문자 발송이 작동하지 않을 수 있습니다.\n탭하여 앱을 열고 서비스를 다시 ON 해주세요."))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL)
                .build()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id means only the latest stop alert is shown.
            notificationManager.notify(9998, notification)
            
            android.util.Log.d("CallbackService", "서비스 중지 알림 표시 완료")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "서비스 중지 알림 표시 실패: ${e.message}", e)
        }
    }

    /**
     * Used only below Android S, from onTaskRemoved. Scheduling with an id already in use replaces
     * that pending job.
     */
    private fun scheduleBackupJob() {
        try {
            val jobScheduler = getSystemService(JobScheduler::class.java)
            val componentName = ComponentName(this, RestartJobService::class.java)
            
            // The 10000 ms override deadline lets the job run within ten seconds even though no
            // other constraint is set.
            val jobInfoBuilder = JobInfo.Builder(9001, componentName)
                .setOverrideDeadline(10000L)
            
            // schedule reports success or failure as an int that is not checked here; only
            // exceptions are logged.
            jobScheduler.schedule(jobInfoBuilder.build())
            android.util.Log.d("CallbackService", "JobScheduler 백업 예약 완료")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "JobScheduler 백업 실패: ${e.message}", e)
        }
    }
    
    /**
     * 카카오 알림톡 전송
     */
    suspend fun sendKakaoAlimtalk(
        phoneNumber: String,
        templateCode: String,
        profileId: String,
        messageType: String,
        kakaoType: String
    ): Boolean = withContext(Dispatchers.IO) {
        // The whole request runs on the IO dispatcher. The result is true only for HTTP 200 with a
        // JSON body whose success is true; every other outcome, including an exception, returns
        // false.
        try {
            // An empty or missing stored user id returns false before any network work.
            val userId = loadUserId()
            if (userId.isEmpty()) {
                android.util.Log.e("CallbackService", "User ID not found for Kakao Alimtalk")
                return@withContext false
            }

            // The base URL comes from the JVM system property when it is set, otherwise from the
            // built-in default; the enqueue path is always appended.
            val url = URL((System.getProperty("callbackpro.alimtalk.url") ?: "https://api.service.example") + "/api/ppurio/alimtalk/enqueue")
            val connection = url.openConnection() as HttpURLConnection

            // The profile id goes out as senderProfile and kakaoType as sendType; sendForm is
            // always "APP".
            val requestBody = JSONObject().apply {
                put("userId", userId)
                put("phoneNumber", phoneNumber)
                put("templateCode", templateCode)
                put("senderProfile", profileId)
                put("messageType", messageType)
                put("sendForm", "APP")
                put("sendType", kakaoType)
            }
            
            android.util.Log.d("CallbackService", "Kakao Alimtalk request body: $requestBody")

            // doOutput must be set before outputStream is opened; writing the body sends the POST.
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                
                // The writer uses the platform default charset, which is UTF-8 on Android, and
                // closing it also closes the stream.
                outputStream.use { stream ->
                    OutputStreamWriter(stream).use { writer ->
                        writer.write(requestBody.toString())
                        writer.flush()
                    }
                }
            }

            // Reading the response code completes the request; it blocks up to the 10-second
            // timeouts.
            val responseCode = connection.responseCode
            android.util.Log.d("CallbackService", "Kakao Alimtalk response code: $responseCode")
            
            // 응답 본문 확인 (오류 스트림이 없으면 일반 스트림에서 읽음)
            val responseBody = try {
                // For codes of 400 and up, the error stream is read. If it is null, the input
                // stream is tried; that throws for error codes, and the catch turns the result
                // into null.
                if (responseCode >= 400) {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }
                        ?: connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.inputStream.bufferedReader().use { it.readText() }
                }
            } catch (e: Exception) {
                android.util.Log.e("CallbackService", "Failed to read response body: ${e.message}")
                null
            }
            android.util.Log.d("CallbackService", "Kakao Alimtalk response body: $responseBody")
            
            // Only 200 counts as success; a 201 or 204 goes to the failure branch below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Response body를 JSON으로 파싱
                if (responseBody != null) {
                    // A non-JSON 200 body throws here. This is not caught locally, so it reaches
                    // the outer catch, is reported and returns false.
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    android.util.Log.d("CallbackService", "Kakao Alimtalk success: $success, message: $message")
                    
                    // A failed result with no message shows no notification. Posting switches to
                    // the main thread and back before returning.
                    if (!success && message.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            showKakaoErrorNotification(message)
                        }
                    }
                    
                    success
                } else {
                    false
                }
            } else {
                android.util.Log.e("CallbackService", "Kakao Alimtalk failed with code: $responseCode, response: $responseBody")
                // 실패했을 때도 response에서 메시지 확인
                if (responseBody != null) {
                    // An error body that is not JSON is only logged, and the method still returns
                    // false.
                    try {
                        val jsonResponse = JSONObject(responseBody)
                        val errorMessage = jsonResponse.optString("message", "알 수 없는 오류")
                        android.util.Log.e("CallbackService", "Error message from server: $errorMessage")
                        withContext(Dispatchers.Main) {
                            showKakaoErrorNotification(errorMessage)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("CallbackService", "Failed to parse error response: ${e.message}")
                    }
                }
                false
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "Error sending Kakao Alimtalk", e)
            // Skipped when no reporter exists yet, because of the ?. call.
            errorReporter?.reportError(
                "CallbackService.sendKakaoAlimtalk", 
                e.message ?: "Unknown error", 
                e.stackTraceToString()
            )
            false
        }
    }
    
    /**
     * SharedPreferences에서 카카오 설정 로드
     */
    fun loadKakaoSettings(): Map<String, String> {
        // Always returns the same eight keys. A missing setting or a parse error gives the
        // defaults: "N" for the enabled flags, "" for codes and profiles, and "ALI" for message
        // types. optString turns non-string JSON values into their text, so true becomes "true".
        return try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val mySettingJson = prefs.getString("flutter.mySetting", null)
            
            if (mySettingJson != null) {
                val settingsJson = JSONObject(mySettingJson)
                mapOf(
                    "kakaoCallbackEnabled" to settingsJson.optString("kakaoCallbackEnabled", "N"),
                    "kakaoCallbackTemplateCode" to settingsJson.optString("kakaoCallbackTemplateCode", ""),
                    "kakaoCallbackProfileId" to settingsJson.optString("kakaoCallbackProfileId", ""),
                    "kakaoCallbackMessageType" to settingsJson.optString("kakaoCallbackMessageType", "ALI"),
                    "kakaoMissedCallEnabled" to settingsJson.optString("kakaoMissedCallEnabled", "N"),
                    "kakaoMissedCallTemplateCode" to settingsJson.optString("kakaoMissedCallTemplateCode", ""),
                    "kakaoMissedCallProfileId" to settingsJson.optString("kakaoMissedCallProfileId", ""),
                    "kakaoMissedCallMessageType" to settingsJson.optString("kakaoMissedCallMessageType", "ALI")
                )
            } else {
                mapOf(
                    "kakaoCallbackEnabled" to "N",
                    "kakaoCallbackTemplateCode" to "",
                    "kakaoCallbackProfileId" to "",
                    "kakaoCallbackMessageType" to "ALI",
                    "kakaoMissedCallEnabled" to "N",
                    "kakaoMissedCallTemplateCode" to "",
                    "kakaoMissedCallProfileId" to "",
                    "kakaoMissedCallMessageType" to "ALI"
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "카카오 설정 로드 오류: ${e.message}")
            mapOf(
                "kakaoCallbackEnabled" to "N",
                "kakaoCallbackTemplateCode" to "",
                "kakaoCallbackProfileId" to "",
                "kakaoCallbackMessageType" to "ALI",
                "kakaoMissedCallEnabled" to "N",
                "kakaoMissedCallTemplateCode" to "",
                "kakaoMissedCallProfileId" to "",
                "kakaoMissedCallMessageType" to "ALI"
            )
        }
    }
    
    /**
     * SharedPreferences에서 사용자 ID 로드
     */
    private fun loadUserId(): String {
        // A missing key and a stored null both come back as "".
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        return prefs.getString("flutter.userId", "") ?: ""
    }
    
    /**
     * 멤버십 만료 알림 표시
     */
    fun showMembershipExpiredNotification() {
        // Recreates the channel on every call, which keeps it available for
        // showKakaoErrorNotification. The notification uses fixed id 9999, so repeats replace each
        // other.
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // 멤버십 만료 알림 채널 생성
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "membership_expire_channel",
                    "멤버십 만료 알림",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "멤버십 만료로 인한 메시지 전송 차단 알림"
                    enableVibration(true)
                    enableLights(true)
                }
                notificationManager.createNotificationChannel(channel)
            }
            
            // 앱을 여는 Intent
            val intent = Intent(this, MainActivity::class.java)
            // Request code 0 with the MainActivity component is the same PendingIntent match as in
            // the other notifications here.
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notification = androidx.core.app.NotificationCompat.Builder(this, "membership_expire_channel")
                .setContentTitle("멤버십 종료 안내")
                .setContentText("멤버십이 종료되어 문자가 발송되지 않았습니다.")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL)
                .build()
            
            // Tapping opens MainActivity and the notification then dismisses itself because of
            // setAutoCancel.
            notificationManager.notify(9999, notification)
            
            android.util.Log.d("CallbackService", "멤버십 만료 알림이 표시되었습니다.")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "멤버십 만료 알림 표시 중 오류 발생", e)
        }
    }
    
    /**
     * 카카오 알림톡 오류 알림 표시
     */
    private fun showKakaoErrorNotification(message: String) {
        // Posts on the membership channel with the server message as text, with no tap action.
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // On Android O and later, this channel id must already have been created, which
            // happens in showMembershipExpiredNotification.
            val notification = androidx.core.app.NotificationCompat.Builder(this, "membership_expire_channel")
                .setContentTitle("카카오 알림톡 발송 실패")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setAutoCancel(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .build()
            
            // The id is the millisecond clock modulo 10000, so it ranges from 0 to 9999; a clock
            // ending in ...12345 gives 2345.
            notificationManager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
            
            android.util.Log.d("CallbackService", "카카오 알림톡 오류 알림이 표시되었습니다: $message")
        } catch (e: Exception) {
            android.util.Log.e("CallbackService", "카카오 알림톡 오류 알림 표시 중 오류 발생", e)
        }
    }

    fun showCallbackSentNotification(phoneNumber: String) {
        // The label comes from the configured media list, not from what was actually sent: two or
        // more paths give the multi-media label, one gives MMS, and none or null gives SMS.
        val mediaCount = callbackMediaPaths?.size ?: 0
        // No try block here, so an error from the notification manager propagates to the caller.
        val messageType = when {
            mediaCount > 1 -> "복수 미디어 MMS"
            mediaCount == 1 -> "MMS"
            else -> "SMS"
        }
        
        val notification = androidx.core.app.NotificationCompat.Builder(this, "callback_service_channel")
            .setContentTitle("콜백 메시지 전송됨")
            .setContentText("$phoneNumber 로 $messageType 전송")
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setAutoCancel(true)
            .setSound(null)
            .build()
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
    }

    fun showMissedCallSentNotification(phoneNumber: String) {
        // Same labelling as showCallbackSentNotification, but based on the missed-call media list,
        // and posted with a time-based id from 0 to 9999.
        val mediaCount = missedCallMediaPaths?.size ?: 0
        val messageType = when {
            mediaCount > 1 -> "복수 미디어 MMS"
            mediaCount == 1 -> "MMS"
            else -> "SMS"
        }
        
        val notification = androidx.core.app.NotificationCompat.Builder(this, "callback_service_channel")
            .setContentTitle("부재중 메시지 전송됨")
            .setContentText("$phoneNumber 로 $messageType 전송")
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setAutoCancel(true)
            .setSound(null)
            .build()
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
    }

    /**
     * 전화 유형과 방향(수신/발신)에 따른 발송 여부 결정
     * @param isOutgoing 발신 전화 여부
     * @return 발송 가능 여부
     */
    private fun shouldSendForCallDirection(isOutgoing: Boolean): Boolean {
        // Reads the current phoneType at call time. For example, "outgoing" with isOutgoing=false
        // returns false, and an unknown value returns true.
        return when (phoneType) {
            "both" -> true // 수신/발신 모두
            "outgoing" -> isOutgoing // 발신만
            "incoming" -> !isOutgoing // 수신만
            else -> true // 기본값: 수신/발신 모두
        }
    }
}
