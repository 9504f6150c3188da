package com.alredor.callbackpro

import android.os.Looper
import backend.BackendServer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android (Robolectric) launches MainActivity from the manifest, and this plays the Dart
 * side. Each line of the file named by -Dcalls is `method {json arguments}`; each call goes to the
 * channel as Dart sends it, and its reply is printed, as is each call the app makes to Dart. The
 * backend replacement (stubs/) runs beside it, and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val channel = "com.alredor.callbackpro/service"

    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        val backend = BackendServer(Paths.get("stubs/templates.json")).pointAppHere()
        println("backend replacement at ${backend.url()}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.addDartListener { name, call -> println("app -> dart [$name] ${call.method} ${json(call.arguments)}") }

        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val args = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }?.let { toMap(JSONObject(it)) }
            println("dart -> app $method ${json(args)}")
            var reply: String? = null
            messenger.deliver(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = json(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
                override fun notImplemented() { reply = "not implemented" }
            })
            val end = System.currentTimeMillis() + 30_000
            while (reply == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            println("  reply: ${reply ?: "none within 30 s"}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }

    private fun json(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

    private fun toMap(obj: JSONObject): Map<String, Any?> = obj.keys().asSequence().associateWith { plain(obj.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
