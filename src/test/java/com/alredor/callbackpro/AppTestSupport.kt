package com.alredor.callbackpro

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** What the Dart side would get back from one channel call. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false
    var done = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; message = errorMessage; done = true }
    override fun notImplemented() { notImplemented = true; done = true }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun flutterPrefs() = app.getSharedPreferences("FlutterSharedPreferences", 0)

/** Stores settings the way the Dart side's shared_preferences plugin does. */
fun storeSettings(json: String, userId: String? = null) {
    flutterPrefs().edit().putString("flutter.mySetting", json).apply { if (userId != null) putString("flutter.userId", userId) }.commit()
}

fun grantAll() = shadowOf(app).grantPermissions(
    android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.SEND_SMS,
    android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_MEDIA_IMAGES,
    android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_CONTACTS
)

fun testWorkManager(): WorkManager {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return WorkManager.getInstance(app)
}

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("condition not met in 10 s")
        Thread.sleep(20)
    }
}

fun launch(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun MainActivity.call(method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.binaryMessenger.deliver("com.alredor.callbackpro/service", MethodCall(method, args), reply)
    return reply
}

fun sms(): ShadowSmsManager = shadowOf(app.getSystemService(SmsManager::class.java))

/**
 * A phone that can send SMS. The service keeps its sender for the process while each test has a
 * new Application, so the old sender is dropped.
 */
fun freshPhone() {
    CallbackService::class.java.getDeclaredField("smsSender").apply { isAccessible = true }.set(null, null)
    // FileProvider keeps its roots per authority for the process; each test has a new cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply { setIsSmsCapable(true); setDeviceSmsCapable(true) }
}

/**
 * The device's telephony service is not there under Robolectric, so the default SmsManager cannot
 * ask it for its subscription; this phone answers with subscription 1.
 */
@Implements(SmsManager::class)
class DefaultSubscriptionSmsManager : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId(): Int = 1
}
