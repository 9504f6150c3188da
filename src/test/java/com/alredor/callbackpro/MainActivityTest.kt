package com.alredor.callbackpro

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import app.api.SmsHistory
import app.api.SmsHistoryStore
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = freshPhone()

    @Test
    fun requestPermissionsAnswersByTheTwoRequiredPermissions() {
        val activity = launch()
        assertEquals("PERMISSION_DENIED", activity.call("requestPermissions").code)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.SEND_SMS)
        assertEquals(true, activity.call("requestPermissions").value)
    }

    @Test
    fun startServiceStartsTheForegroundServiceWithStoredSettingsAndSchedulesTheHealthCheck() {
        val workManager = testWorkManager()
        grantAll()
        storeSettings("""{"callbackEnabled":true,"callbackTitle":"T","callbackMessage":"hi","mediaPaths":["/a.jpg"],"phoneType":"incoming"}""")
        assertEquals(true, launch().call("startService").value)

        val started = shadowOf(app).nextStartedService
        assertEquals(CallbackService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("callbackEnabled", false))
        assertEquals("hi", started.getStringExtra("callbackMessage"))
        assertArrayEquals(arrayOf("/a.jpg"), started.getStringArrayExtra("callbackMediaPaths"))
        assertEquals("incoming", started.getStringExtra("phoneType"))
        assertTrue(started.getBooleanExtra("preventDuplicateSending", false))
        val health = workManager.getWorkInfosForUniqueWork("CallbackServiceHealthCheck").get()
        assertEquals(WorkInfo.State.ENQUEUED, health.single().state)
    }

    @Test
    fun startServiceNeedsTheTwoRequiredPermissionsAndAMessage() {
        storeSettings("""{"callbackEnabled":true,"callbackMessage":"hi"}""")
        val activity = launch()
        assertEquals("START_FAILED", activity.call("startService").code)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.SEND_SMS)
        assertEquals(true, activity.call("startService").value)
        assertEquals(CallbackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        storeSettings("""{"callbackEnabled":true,"missedCallEnabled":true}""")
        assertEquals("START_FAILED", activity.call("startService").code)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopServiceStopsTheServiceCancelsTheHealthCheckAndTurnsBothFeaturesOff() {
        val workManager = testWorkManager()
        grantAll()
        storeSettings("""{"callbackEnabled":true,"missedCallEnabled":true,"callbackMessage":"hi"}""")
        val activity = launch()
        activity.call("startService")
        assertEquals(true, activity.call("stopService").value)

        assertEquals(CallbackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("CallbackServiceHealthCheck").get().single().state)
        val stored = JSONObject(flutterPrefs().getString("flutter.mySetting", null)!!)
        assertFalse(stored.getBoolean("callbackEnabled"))
        assertFalse(stored.getBoolean("missedCallEnabled"))
        assertEquals("hi", stored.getString("callbackMessage"))
    }

    @Test
    fun batteryOptimizationIsReportedAndItsExemptionRequested() {
        val activity = launch()
        assertEquals(false, activity.call("isBatteryOptimizationDisabled").value)
        assertEquals(true, activity.call("requestBatteryOptimization").value)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, activity.call("isBatteryOptimizationDisabled").value)
        activity.call("requestBatteryOptimization")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun manufacturerGuideAndSettingsScreens() {
        val activity = launch()
        val guide = activity.call("getManufacturerGuide").value as Map<*, *>
        assertEquals("기타", guide["manufacturer"])
        assertEquals(3, (guide["steps"] as List<*>).size)

        assertEquals(true, activity.call("openSettings").value)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.alredor.callbackpro", details.dataString)

        // A maker without a settings screen falls back to the app's details page.
        activity.call("openManufacturerSettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val maker = Build.MANUFACTURER
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        try {
            assertEquals(true, activity.call("openManufacturerSettings").value)
            val miui = shadowOf(activity).nextStartedActivity
            assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.action)
            assertEquals("com.alredor.callbackpro", miui.getStringExtra("extra_pkgname"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        }
    }

    @Test
    fun updateSettingsWithMultipleMediaAppliesTheSettingsToTheService() {
        val reply = launch().call("updateSettingsWithMultipleMedia", mapOf(
            "callbackEnabled" to true, "callbackTitle" to "제목", "callbackMessage" to "통화 감사합니다",
            "callbackMediaPaths" to listOf("/a.jpg", "/b.png"), "missedCallMessage" to "부재중", "preventDuplicateSending" to false))
        assertEquals(true, reply.value)
        assertEquals("통화 감사합니다", CallbackService.callbackMessage)
        assertEquals(listOf("/a.jpg", "/b.png"), CallbackService.callbackMediaPaths)
        assertEquals("부재중", CallbackService.missedCallMessage)
        assertEquals(emptyList<String>(), CallbackService.missedCallMediaPaths)
        assertFalse(CallbackService.isPreventDuplicateSending)
    }

    @Test
    fun sendTestMessageWithAnImageSendsOneMmsPduAndCountsIt() {
        val image = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 0x11, 0x22, 0x33)) }
        val reply = launch().call("sendTestMessage", mapOf(
            "phoneNumber" to "010-1234-5678", "title" to "안내", "message" to "test body", "imagePath" to image.path))
        assertEquals(true, reply.value)

        val uri = sms().lastSentMultimediaMessageParams.contentUri
        assertEquals("com.alredor.callbackpro.fileprovider", uri.authority)
        val pdu = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(0x8C, pdu[0].toInt() and 0xFF)
        for (part in listOf("01012345678/TYPE=PLMN".toByteArray(), "안내".toByteArray(), "test body".toByteArray(), "image/jpeg".toByteArray(), image.readBytes())) {
            assertTrue("PDU lacks ${String(part)}", contains(pdu, part))
        }
        val counters = JSONObject(flutterPrefs().getString("flutter.mySetting", null)!!)
        assertEquals(1, counters.getInt("todayCallbacks"))
        assertEquals(1, counters.getInt("totalCallbacks"))
    }

    @Test
    fun sendTestMessageWithAMediaListAndAMissingFileSendsNothing() {
        val a = File(app.cacheDir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val b = File(app.cacheDir, "b.mp4").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        val activity = launch()
        activity.call("sendTestMessage", mapOf("phoneNumber" to "01011112222", "message" to "m", "mediaPaths" to listOf(a.path, b.path)))
        val pdu = app.contentResolver.openInputStream(sms().lastSentMultimediaMessageParams.contentUri)!!.use { it.readBytes() }
        assertTrue(contains(pdu, "image/png".toByteArray()) && contains(pdu, "video/mp4".toByteArray()))
        sms().clearLastSentMultimediaMessageParams()

        activity.call("sendTestMessage", mapOf("phoneNumber" to "01011112222", "message" to "m", "mediaPaths" to listOf("/missing.jpg")))
        assertNull(sms().lastSentMultimediaMessageParams)
    }

    @Test
    fun sendDirectSmsReachesSmsManager() {
        val activity = launch()
        assertEquals(true, activity.call("sendDirectSMS", mapOf("phoneNumber" to "01012345678", "message" to "hello")).value)
        idleUntil { sms().lastSentTextMessageParams != null }
        assertEquals("01012345678", sms().lastSentTextMessageParams.destinationAddress)
        assertEquals("hello", sms().lastSentTextMessageParams.text)
    }

    @Test
    fun directSmsNeedsANumberAndAMessage() {
        val activity = launch()
        assertEquals("INVALID_PARAMS", activity.call("sendDirectSMS", mapOf("phoneNumber" to "", "message" to "x")).code)
        assertEquals("INVALID_PARAMS", activity.call("sendSMSDirectly", mapOf("phoneNumber" to "010")).code)
        val long = "가".repeat(200)
        assertEquals(true, activity.call("sendSMSDirectly", mapOf("phoneNumber" to "01099998888", "message" to long)).value)
        idleUntil { sms().lastSentMultipartTextMessageParams != null }
        assertEquals(long, sms().lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun smsHistoryIsListedNewestFirstCleanedAndDeleted() {
        val now = System.currentTimeMillis()
        SmsHistoryStore(app).save(listOf(
            SmsHistory("old", now - 8 * 86_400_000L, "010", "a", "callback"),
            SmsHistory("new", now, "011", "b", "missed_call"),
            SmsHistory("mid", now - 1000, "012", "c", "callback")))
        val activity = launch()
        val items = activity.call("getSmsHistory").value as List<*>
        assertEquals(listOf("new", "mid", "old"), items.map { (it as Map<*, *>)["id"] })
        assertEquals(mapOf("id" to "new", "sentAt" to now, "recipient" to "011", "content" to "b", "type" to "missed_call"), items[0])

        assertEquals(true, activity.call("cleanOldSmsHistory").value)
        assertEquals(true, activity.call("deleteSmsHistory", mapOf("historyIds" to listOf("mid", "unknown"))).value)
        assertEquals(listOf("new"), (activity.call("getSmsHistory").value as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun notificationTapOpensTheCallbackTabOnTheDartSideHalfASecondLater() {
        val toDart = mutableListOf<MethodCall>()
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("open_callback_tab", true))
        activity.flutterEngine.dartExecutor.binaryMessenger.addDartListener { _, call -> toDart += call }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(toDart.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("openCallbackTab"), toDart.map { it.method })
        assertFalse(activity.intent.hasExtra("open_callback_tab"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertTrue(launch().call("noSuchMethod").notImplemented)
    }

    private fun contains(haystack: ByteArray, needle: ByteArray) =
        (0..haystack.size - needle.size).any { i -> needle.indices.all { haystack[i + it] == needle[it] } }
}
