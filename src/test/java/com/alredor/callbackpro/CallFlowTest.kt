/*
 * Plays call states through the shadow TelephonyManager into a started CallbackService and checks
 * whether a message would go out. The membership check is refused, so a call that passes every
 * filter ends in the expire notice 9999 with no SMS, while a filtered call leaves no notice.
 * assertExpiredPath and assertNothingSent check these two outcomes. RecentCallLog is registered
 * under the call log authority so calls without a number can be resolved, and its shared state is
 * reset before every test.
 */
package com.alredor.callbackpro

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The device's call log. Like a device, it may log the last call only after it has been read once. */
class RecentCallLog : ContentProvider() {
    companion object {
        /**
         * Kept in the companion so the registered provider and the tests share one list, which
         * setUp empties.
         */
        val calls = mutableListOf<Triple<String, Int, Long>>() // number, type, date
        var late: Pair<String, Int>? = null
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE)).apply {
            // The first selection argument is read as the earliest date to return, and rows come
            // newest first. The query must pass selection arguments.
            calls.filter { it.third >= args!![0].toLong() }.sortedByDescending { it.third }.forEach { addRow(arrayOf(it.first, it.second, it.third)) }
            // A pending late call is added, stamped now, only after this query's rows were taken,
            // so it first appears in the next query.
            late?.let { calls += Triple(it.first, it.second, System.currentTimeMillis()); late = null }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    private lateinit var service: ServiceController<CallbackService>

    @Before
    fun setUp() {
        freshPhone()
        grantAll()
        RecentCallLog.calls.clear()
        RecentCallLog.late = null
        Robolectric.setupContentProvider(RecentCallLog::class.java, CallLog.AUTHORITY)
    }

    @After
    fun tearDown() = service.destroy().let { }

    private fun startService(phoneType: String = "both", settings: String = "{}") {
        // Settings are stored before the service starts. The schedule test shows they are read
        // again on later calls.
        storeSettings(settings)
        service = Robolectric.buildService(CallbackService::class.java, Intent()
            .putExtra("callbackEnabled", true).putExtra("callbackMessage", "통화 감사합니다")
            .putExtra("missedCallEnabled", true).putExtra("missedCallMessage", "부재중이었습니다")
            .putExtra("phoneType", phoneType)).create().startCommand(0, 1)
    }

    /**
     * Every state carries the same number, and the looper is idled once after all of them.
     */
    private fun phone(vararg states: Int, number: String? = null) {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        for (state in states) telephony.setCallState(state, number)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun expiredNotice() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9999)

    /**
     * Waits for the expire notice and its text and checks that neither SMS nor MMS went out. It
     * then cancels the notice so a later check in the same test starts clean.
     */
    private fun assertExpiredPath() {
        idleUntil { expiredNotice() != null }
        assertEquals("멤버십이 종료되어 문자가 발송되지 않았습니다.", expiredNotice().extras.getCharSequence("android.text").toString())
        assertNull(sms().lastSentTextMessageParams)
        assertNull(sms().lastSentMultimediaMessageParams)
        app.getSystemService(NotificationManager::class.java).cancel(9999)
    }

    /**
     * Runs pending main-thread work first, then checks only the notice and text SMS.
     */
    private fun assertNothingSent() {
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(expiredNotice())
        assertNull(sms().lastSentTextMessageParams)
    }

    @Test
    fun anAnsweredCallEndsOnTheMembershipCheck() {
        startService()
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE, number = "010-1234-5678")
        assertExpiredPath()
    }

    @Test
    fun aMissedCallEndsOnTheMembershipCheck() {
        startService()
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        assertExpiredPath()
    }

    @Test
    fun specialNumbersGetNoMessage() {
        startService()
        // Each number is tried both as a missed call and as an answered one.
        for (number in listOf("02-123-4567", "070-1111-2222", "1588-0000", "080-123-4567")) {
            phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = number)
            phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE, number = number)
        }
        assertNothingSent()
    }

    @Test
    fun theDirectionFilterFollowsPhoneType() {
        startService(phoneType = "outgoing")
        // Ringing first makes this an incoming call, which the outgoing-only setting filters out.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        assertNothingSent()
        // A missed call is not filtered by direction.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        assertExpiredPath()
    }

    @Test
    fun anOutgoingCallWithoutANumberIsReadFromTheCallLog() {
        startService(phoneType = "incoming")
        RecentCallLog.calls += Triple("01055556666", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis())
        // The call goes off-hook with no ringing and no number, so direction and number must come
        // from the call log. The outgoing entry is filtered by the incoming setting, and the pause
        // gives the lookup time to run.
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)
        Thread.sleep(200)
        assertNothingSent()

        service.destroy()
        startService(phoneType = "both")
        // A call from before the phone went idle is not taken for this one, which is logged late.
        RecentCallLog.calls.clear()
        // The late outgoing entry appears only from the second query on. Reaching the expired path
        // therefore means the service queried again and used that entry.
        RecentCallLog.calls += Triple("02-123-4567", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 1_000)
        RecentCallLog.late = "01055556666" to CallLog.Calls.OUTGOING_TYPE
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)
        assertExpiredPath()
    }

    @Test
    fun exceptedNumbersGetNoMessage() {
        startService(settings = """{"except_list":[{"phone":"010-1234-5678","name":"kim"}]}""")
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        // Both the dashed list entry and a '+'-prefixed number match 01012345678.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE, number = "+01012345678")
        assertNothingSent()
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01099998888")
        assertExpiredPath()
    }

    @Test
    fun theScheduleBlocksOutsideItsHoursAndDays() {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. (d + 5) % 7 + 1 maps Sunday 1 to 7, Monday
        // 2 to 1 and Saturday 7 to 6.
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // Monday 1 .. Sunday 7
        val otherDays = (1..7).filter { it != today }
        // The window opens two hours from now and closes an hour later, wrapping at midnight (hour
        // 23 gives 1 to 2), so the current hour is always outside it.
        val window = """"startTime":{"hour":${(hour + 2) % 24},"minute":0},"endTime":{"hour":${(hour + 3) % 24},"minute":0}"""
        startService(settings = """{"schedule":{"enabled":true,$window,"holidayBlock":false}}""")
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        // Stored settings change between calls without a service restart.
        storeSettings("""{"schedule":{"enabled":true,"selectedDays":$otherDays,"holidayBlock":false}}""")
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        storeSettings("""{"schedule":{"enabled":true,"selectedDays":[],"holidayBlock":false}}""")
        // An enabled schedule with no selected days blocks every day.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        assertNothingSent()

        storeSettings("""{"schedule":{"enabled":true,"selectedDays":[$today],"weekendBlock":true,"holidayBlock":false}}""")
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        // With weekend blocking on, today is blocked only when it is Saturday (6) or Sunday (7).
        if (today >= 6) assertNothingSent() else assertExpiredPath()

        storeSettings("""{"schedule":{"enabled":false,"selectedDays":[]}}""")
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, number = "01012345678")
        // A disabled schedule blocks nothing, even with no days selected.
        assertExpiredPath()
    }
}
