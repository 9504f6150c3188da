package com.alredor.callbackpro

import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import app.api.HeartbeatStore
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallbackServiceTest {
    @Before
    fun setUp() = freshPhone()

    private fun settingsIntent(callback: Boolean, missed: Boolean) = Intent(app, CallbackService::class.java)
        .putExtra("callbackEnabled", callback).putExtra("callbackMessage", "감사합니다")
        .putExtra("missedCallEnabled", missed).putExtra("missedCallMessage", "부재중")

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun startsInTheForegroundWithItsSettingsAndAlertsWhenItDiesUnexpectedly() {
        val controller = Robolectric.buildService(CallbackService::class.java, settingsIntent(callback = true, missed = false)).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("통화종료후 감지 중...", service.lastForegroundNotification.extras.getCharSequence("android.text").toString())
        assertTrue(CallbackService.isRunning)
        assertEquals("감사합니다", CallbackService.callbackMessage)
        assertTrue(HeartbeatStore.INSTANCE.isWithin(app, 60_000))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        controller.destroy()
        assertFalse(CallbackService.isRunning)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertNotNull(notifications().getNotification(9998))
    }

    @Test
    fun aRequestedStopPostsNoAlert() {
        val controller = Robolectric.buildService(CallbackService::class.java, settingsIntent(callback = true, missed = true)).create().startCommand(0, 1)
        assertEquals("통화 감지 중...", shadowOf(controller.get()).lastForegroundNotification.extras.getCharSequence("android.text").toString())
        CallbackService.MessageSender.setStopRequested(true)
        controller.destroy()
        assertNull(notifications().getNotification(9998))
    }

    @Test
    fun stopsItselfWhenBothFeaturesAreOffOrWhenStartedFromBoot() {
        val off = Robolectric.buildService(CallbackService::class.java, settingsIntent(callback = false, missed = false)).create().startCommand(0, 1)
        assertTrue(shadowOf(off.get()).isStoppedBySelf)
        assertNull(shadowOf(off.get()).lastForegroundNotification)

        val boot = Robolectric.buildService(CallbackService::class.java, settingsIntent(callback = true, missed = true).setAction("ACTION_START_AFTER_BOOT")).create().startCommand(0, 1)
        assertTrue(shadowOf(boot.get()).isStoppedBySelf)
        assertNull(shadowOf(boot.get()).lastForegroundNotification)
        off.destroy(); boot.destroy()
    }

    @Test
    fun removingTheTaskSchedulesTheWorkAndAlarmRestartsWhichStartTheServiceAgain() {
        val workManager = testWorkManager()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val controller = Robolectric.buildService(CallbackService::class.java, settingsIntent(callback = true, missed = false)).create().startCommand(0, 1)
        controller.get().onTaskRemoved(null)

        val restart = workManager.getWorkInfosForUniqueWork("ServiceRestart").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(restart.id)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(restart.id).get().state)
        assertEquals(CallbackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..5000)
        alarms.fireAlarm(alarm)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(CallbackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        controller.destroy()
    }

    @Test
    fun theJobSchedulerBackupRestartsTheService() {
        val job = Robolectric.buildService(RestartJobService::class.java).create().get()
        assertFalse(job.onStartJob(null))
        assertEquals(CallbackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun toastForwardAndWarmupHelpers(): Unit = runBlocking {
        val controller = Robolectric.buildService(CallbackService::class.java).create()
        val service = controller.get()
        showToastTask(service, "안녕")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("안녕", ShadowToast.getTextOfLatestToast())
        ForwardMessageBlock(service, "전달").invoke()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("전달", ShadowToast.getTextOfLatestToast())

        assertFalse(serviceWarmup(service))
        CallbackService::class.java.getDeclaredField("errorReporter").apply { isAccessible = true }.set(null, null)
        assertTrue(serviceWarmup(service))
        assertNotNull(CallbackService.errorReporter)
        controller.destroy()
    }
}
