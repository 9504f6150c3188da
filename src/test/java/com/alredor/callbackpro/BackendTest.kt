/*
 * Drives the app's components against a local backend stub loaded from stubs/templates.json, then
 * asserts on what the stub recorded: tokens, error reports, membership queries, notification
 * requests and meeting updates. The membership check is refused for user u1, so each call or
 * meeting flow here should stop there with an expire notice and no SMS. Each test gets freshPhone
 * and a new server. tearDown stops the server and clears the three URL properties so no later test
 * reaches a stopped server.
 */
package com.alredor.callbackpro

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.telephony.TelephonyManager
import app.api.ApiClient
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        freshPhone()
        backend = BackendServer(Paths.get("stubs/templates.json")).pointAppHere()
    }

    @After
    fun tearDown() {
        backend.stop()
        listOf("callbackpro.api.url", "callbackpro.alimtalk.url", "callbackpro.templates.url").forEach { System.clearProperty(it) }
    }

    /**
     * Runs the channel call through a newly launched MainActivity and waits for any reply. An
     * error or not-implemented reply leaves value null, and the cast then fails the test.
     */
    private fun sync(userId: String): Map<*, *> {
        val reply = launch().call("syncWebTemplates", mapOf("userId" to userId))
        idleUntil { reply.done }
        return reply.value as Map<*, *>
    }

    @Test
    fun templatesSyncReturnsTheUsersTemplatesAndTheUnauthorizedMessage() {
        val synced = sync("u1")
        assertEquals(true, synced["success"])
        // u1 gets two templates in this order, an unknown user gets an empty list, and an empty id
        // gets the failure map with its message.
        assertEquals(listOf("통화 후 인사", "부재중 안내"), (synced["templates"] as List<*>).map { (it as Map<*, *>)["title"] })
        assertEquals(emptyList<Any>(), sync("nobody")["templates"])
        assertEquals(mapOf("success" to false, "message" to "인증이 필요합니다"), sync(""))
    }

    @Test
    fun aNewTokenIsStoredForTheStoredUserOnly() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        storeSettings("{}", userId = "u1")
        // The token is sent off the calling thread, so the test waits for it to arrive.
        service.onNewToken("token-1")
        idleUntil { backend.tokens["u1"] == "token-1" }
        flutterPrefs().edit().remove("flutter.userId").commit()
        // With no stored user nothing may be sent. Absence cannot be waited for, so a fixed pause
        // gives any stray request time to land before the map is checked.
        service.onNewToken("token-without-user")
        Thread.sleep(500)
        assertEquals(mapOf("u1" to "token-1"), backend.tokens)
    }

    @Test
    fun aSavedBlockMatchingBlocksThatNumber(): Unit = runBlocking {
        val api = ApiClient(app)
        // A block is saved for one number and campaign. A check without a campaign still finds it,
        // while another campaign or another number does not.
        assertTrue(api.saveBlockMatching("01012345678", "campaign-1"))
        assertTrue(api.checkBlockStatus("01012345678", "campaign-1"))
        assertTrue(api.checkBlockStatus("01012345678"))
        assertFalse(api.checkBlockStatus("01012345678", "campaign-2"))
        assertFalse(api.checkBlockStatus("01099990000", "campaign-1"))
    }

    @Test
    fun errorReportsArriveUnderTheirTags(): Unit = runBlocking {
        storeSettings("{}", userId = "u1")
        val controller = Robolectric.buildService(CallbackService::class.java).create()
        val e = IllegalStateException("boom")
        // Each helper reports under its own method tag, and the list below shows the stub received
        // them in call order.
        ringingErrorReport(e); offHookErrorReport(e); idleStateErrorReport(e); idleSendMessageErrorReport(e); missedCallErrorReport(e)
        ReportCallStateErrorBlock(e).invoke(); ReportNotificationErrorBlock(e).invoke(); ReportPhoneListenerErrorBlock(RuntimeException())
            .invoke()
        assertEquals(listOf("handleRingingState", "handleOffHookState", "handleIdleState", "handleIdleState.sendMessage",
            "handleIdleState.missedCall", "onCallStateChanged", "updateNotification", "setupPhoneStateListener").map { "CallbackService.$it" },
            backend.errors.map { it.getString("methodName") })
        // The user id comes from the stored preferences, and the stack trace keeps the exception
        // message.
        assertEquals("u1", backend.errors[0].getString("userId"))
        assertTrue(backend.errors[0].getString("stackTrace").contains("boom"))
        // The last exception has no message, so its report falls back to "Unknown error".
        assertEquals("Unknown error", backend.errors.last().getString("errorMessage"))
        controller.destroy()
    }

    @Test
    fun callsEndOnTheRefusedMembershipAndTheExpireNoticeIsRequested() {
        storeSettings("{}", userId = "u1")
        val controller = Robolectric.buildService(CallbackService::class.java, Intent()
            .putExtra("callbackEnabled", true).putExtra("callbackMessage", "감사합니다")
            .putExtra("missedCallEnabled", true).putExtra("missedCallMessage", "부재중")).create().startCommand(0, 1)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // An answered call from one number goes ringing, then off-hook, then idle.
        for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)) {
            telephony.setCallState(state, "01012345678")
        }
        // The refused membership query for that call produces the first expire notification
        // request.
        idleUntil { backend.notifications.size == 1 }
        // A missed call from another number follows, going from ringing straight to idle with no
        // number on the idle state.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "01055556666")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        idleUntil { backend.notifications.size == 2 }

        // Each call made its own query, the expire notice also shows locally under id 9999, and no
        // text message went out.
        assertEquals(listOf("u1", "u1"), backend.membershipQueries)
        val notice = backend.notifications[0]
        assertEquals("u1", notice.getString("userId"))
        assertEquals("멤버십 종료 안내", notice.getString("title"))
        assertEquals("expire", notice.getJSONObject("data").getString("type"))
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9999))
        assertNull(sms().lastSentTextMessageParams)
        controller.destroy()
    }

    @Test
    fun meetingPushAndAlarmEndOnTheRefusedMembership() {
        storeSettings("{}", userId = "u1")
        // Without its participants and user an alarm is dropped before the membership check; the
        // broadcast is held until then.
        val receiver = MeetingReminderReceiver()
        app.registerReceiver(receiver, IntentFilter("meeting"), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent("meeting").setPackage(app.packageName).putExtra("meetingId", "7").putExtra("content", "c"))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver went async and has already finished its pending result, so the dropped
        // alarm leaves nothing pending and makes no query.
        assertTrue(shadowOf(receiver).wentAsync())
        assertTrue(shadowOf(shadowOf(receiver).originalPendingResult).future.isDone)
        app.unregisterReceiver(receiver)
        val participants = """[{"PhoneNumber":"01012345678","Name":"kim"}]"""
        // A reminder push that carries participants and a user reaches the membership check and
        // yields the first notice.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m9").setData(mapOf(
                "type" to "meeting_reminder", "meetingId" to "9", "content" to "회의 알림", "participants" to participants, "userId" to "u1")).build())
        idleUntil { backend.notifications.size == 1 }

        // The pre-reminder's alarm reaches MeetingReminderReceiver, which checks the membership too.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m10").setData(mapOf(
                "type" to "meeting_pre_reminder", "meetingId" to "10", "notificationMinutesBefore" to "10", "content" to "회의 알림",
                "participants" to participants, "userId" to "u1", "startDateTime" to (System.currentTimeMillis() + 3_600_000).toString())).build())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() also checks that only the pre-reminder scheduled an alarm. Firing it runs the
        // receiver's own membership check.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idleUntil { backend.notifications.size == 2 }
        // Lets work posted after the second notice finish before the absence checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("u1", "u1"), backend.membershipQueries)
        assertEquals(listOf("u1", "u1"), backend.notifications.map { it.getString("userId") })
        // With no meeting update, no SMS and no sent-history entry for meeting 9, nothing went
        // past the refused check.
        assertTrue(backend.meetingUpdates.isEmpty())
        assertNull(sms().lastSentTextMessageParams)
        assertFalse(app.getSharedPreferences("sms_sent_history", 0).contains("9"))
    }
}
