/*
 * Covers the paths that bring the service back without the user: the boot broadcast and its
 * one-off work, the periodic health check, and meeting pushes that schedule alarms. It also
 * exercises a set of small library helpers. Work runs synchronously through testWorkManager or
 * directly through TestListenableWorkerBuilder. What the service would receive is read back from
 * Robolectric's record of started services. Settings are stored before each trigger because the
 * workers read them from preferences.
 */
package com.alredor.callbackpro

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.api.HealthCheckScheduler
import app.api.HeartbeatStore
import app.api.NotificationChannels
import app.plugins.PluginRegistrant
import app.throwable.ThrowableSuppressor
import app.util.ProxyAndBuildUtils
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.FlutterEngine
import java.lang.reflect.InvocationHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Before
    fun setUp() = freshPhone()

    /**
     * The callback feature is on with one media path and the outgoing direction, and the
     * missed-call flag is absent.
     */
    private val featureOn = """{"callbackEnabled":true,"callbackMessage":"hi","callbackMediaPaths":["/a.jpg"],"phoneType":"outgoing"}"""

    @Test
    fun bootEnqueuesPostBootInitWhichStartsTheServiceWithStoredSettings() {
        val workManager = testWorkManager()
        storeSettings(featureOn)
        // The broadcast is handled asynchronously. Waiting until the health-check work exists
        // shows the chain got as far as the restart.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { workManager.getWorkInfosForUniqueWork("CallbackServiceHealthCheck").get().isNotEmpty() }

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork("post_boot_init").get().single().state)
        val started = shadowOf(app).nextStartedService
        // The started service's extras come from the stored JSON.
        assertEquals("hi", started.getStringExtra("callbackMessage"))
        assertEquals("outgoing", started.getStringExtra("phoneType"))
    }

    @Test
    fun otherBroadcastsAndSwitchedOffFeaturesStartNothing() {
        val workManager = testWorkManager()
        storeSettings(featureOn)
        // Called directly, an unrelated action must not enqueue the boot work.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        assertTrue(workManager.getWorkInfosForUniqueWork("post_boot_init").get().isEmpty())

        storeSettings("""{"callbackEnabled":false,"missedCallEnabled":false,"callbackMessage":"hi"}""")
        // With both flags false the worker still succeeds but starts nothing.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(app, PostBootInitWorker::class.java).build().doWork())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun healthCheckIsScheduledOnceAndRestartsADeadService() {
        val workManager = testWorkManager()
        storeSettings(featureOn)
        HealthCheckScheduler.scheduleHealthCheck(app)
        // Scheduling twice still leaves a single unique work, tagged health_check.
        HealthCheckScheduler.scheduleHealthCheck(app)
        val check = workManager.getWorkInfosForUniqueWork("CallbackServiceHealthCheck").get().single()
        assertTrue(check.tags.contains("health_check"))

        // Marking the initial delay, period and constraints as met runs the worker at once on the
        // synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setInitialDelayMet(check.id); setPeriodDelayMet(check.id); setAllConstraintsMet(check.id) }
        val started = shadowOf(app).nextStartedService
        assertEquals(listOf("/a.jpg"), started.getStringArrayExtra("callbackMediaPaths")!!.toList())
        // missedCallDelayMinutes is not in the stored settings, so 2 is the value used when it is
        // absent.
        assertEquals(2, started.getIntExtra("missedCallDelayMinutes", 0))

        HealthCheckScheduler.cancelHealthCheck(app)
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(check.id).get().state)
    }

    @Test
    fun healthCheckLeavesALiveServiceAndRetriesOnBadSettings() {
        storeSettings(featureOn)
        // A live service instance should make the health check leave things alone.
        val controller = Robolectric.buildService(CallbackService::class.java, Intent().putExtra("callbackEnabled", true)).create().startCommand(0, 1)
        // Clears earlier starts, so nextStartedService below shows only what the worker did.
        shadowOf(app).clearStartedServices()
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(app, HealthCheckWorker::class.java).build().doWork())
        assertNull(shadowOf(app).nextStartedService)
        controller.destroy()

        // Unparseable settings make the worker ask for a retry.
        storeSettings("{not json")
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder.from(app, HealthCheckWorker::class.java).build().doWork())
    }

    /**
     * Uses a new messaging service instance per push, and the message id is what lets a repeat be
     * recognised.
     */
    private fun push(id: String, vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(id).setData(mapOf(*data)).build())
    }

    @Test
    fun preReminderSchedulesTheMeetingAlarmOnce() {
        val start = System.currentTimeMillis() + 3_600_000
        val reminder = arrayOf("type" to "meeting_pre_reminder", "meetingId" to "42", "notificationMinutesBefore" to "10",
            "content" to "회의 10분 전", "participants" to """[{"PhoneNumber":"01012345678","Name":"kim"}]""", "userId" to "u1")
        // The same message id is pushed twice with start times a minute apart, and only the first
        // is kept.
        push("m1", *reminder, "startDateTime" to start.toString())
        push("m1", *reminder, "startDateTime" to (start + 60_000).toString())

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // The alarm is set ten minutes before the start: start minus 10 × 60 000 ms, which is
        // start − 600 000.
        assertEquals(start - 600_000, alarm.triggerAtTime)
        // The trigger time is also stored under the meeting id, and the saved alarm data keeps the
        // user id.
        assertEquals(start - 600_000, app.getSharedPreferences("scheduled_alarms", 0).getLong("42", 0))
        assertEquals("u1", JSONObject(app.getSharedPreferences("meeting_alarms", 0).getString("alarm_data_42", null)!!).getString("userId"))
    }

    @Test
    fun pastRemindersAreDropped() {
        // The start is one minute away and the reminder is ten minutes before it, so the trigger
        // lies nine minutes in the past and no alarm is set.
        push("m2", "type" to "meeting_pre_reminder", "meetingId" to "7", "notificationMinutesBefore" to "10",
            "startDateTime" to (System.currentTimeMillis() + 60_000).toString())
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun libraryHelpers() {
        val channel = NotificationChannels.createChannel("c1", "채널", NotificationManager.IMPORTANCE_LOW)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)

        // A null handler yields no proxy, while a real handler receives the Runnable's run call.
        assertNull(ProxyAndBuildUtils.createProxy(Runnable::class.java, null))
        var ran = false
        (ProxyAndBuildUtils.createProxy(Runnable::class.java, InvocationHandler { _, _, _ -> ran = true; null }) as Runnable).run()
        assertTrue(ran)
        val type = Build.TYPE
        // Build.TYPE is swapped for these checks and restored in finally so later tests see the
        // original value.
        try {
            ReflectionHelpers.setStaticField(Build::class.java, "TYPE", "user")
            assertFalse(ProxyAndBuildUtils.isDebugBuild())
            // On a user build the ":dev" entry does not match "a", but on userdebug it does.
            assertFalse(ProxyAndBuildUtils.containsWithDev(listOf("a:dev"), "a"))
            ReflectionHelpers.setStaticField(Build::class.java, "TYPE", "userdebug")
            assertTrue(ProxyAndBuildUtils.containsWithDev(listOf("a:dev"), "a"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "TYPE", type)
        }

        val cause = IllegalStateException("cause")
        // The later exception ends up as the single suppressed entry of the cause.
        object : ThrowableSuppressor() {}.addSuppressed(cause, RuntimeException("later"))
        assertEquals("later", cause.suppressed.single().message)

        // Registering plugins on a new engine only has to complete without throwing.
        PluginRegistrant.registerPlugins(FlutterEngine(app))

        // With no heartbeat yet, nothing is within the window. A heartbeat stamped an hour ahead
        // counts as recent even for 1 ms, and one two minutes old is outside 60 s.
        assertFalse(HeartbeatStore.INSTANCE.isWithin(app, 60_000))
        HeartbeatStore.INSTANCE.recordHeartbeat(app, System.currentTimeMillis() + 3_600_000)
        assertTrue(HeartbeatStore.INSTANCE.isWithin(app, 1))
        HeartbeatStore.INSTANCE.recordHeartbeat(app, System.currentTimeMillis() - 120_000)
        assertFalse(HeartbeatStore.INSTANCE.isWithin(app, 60_000))
    }
}
