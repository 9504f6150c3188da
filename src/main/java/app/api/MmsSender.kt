/*
 * Every public entry point ends in sendMmsWithMediaList, which chooses SMS for a null or empty
 * path list and turns any failure into false. The MMS path builds the binary request in memory,
 * stores it as a new temp file and passes its content URI to the platform with no sent or delivery
 * intents. So true means only that the hand-off succeeded.
 */
package app.api

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection

/**
 * Sends a message as SMS when it has no media, and otherwise as one MMS: an M-Send.req PDU written
 * under the app's cache and handed to SmsManager through the app's FileProvider.
 */
class MmsSender(context: Context) {
    /**
     * Uses the application context, or the given one when that is null, for system services and
     * the cache folder.
     */
    private val context: Context = context.applicationContext ?: context

    fun sendMmsAsync(phoneNumber: String, title: String, message: String, imagePath: String?) {
        // Starts a new thread per call and drops the Boolean, so a failure shows only in the log.
        Thread { sendMmsSync(phoneNumber, title, message, imagePath) }.start()
    }

    /**
     * An empty path counts as no media: "" becomes null, which sends an SMS.
     */
    fun sendMmsSync(phoneNumber: String, title: String, message: String, imagePath: String?): Boolean =
        sendMmsWithMediaList(phoneNumber, title, message, imagePath?.takeIf { it.isNotEmpty() }?.let { listOf(it) })

    fun sendMultipleMms(phoneNumber: String, title: String, message: String, mediaPaths: List<String>, async: Boolean) {
        if (async) {
            Thread { sendMmsWithMediaList(phoneNumber, title, message, mediaPaths) }.start()
        } else {
            sendMmsWithMediaList(phoneNumber, title, message, mediaPaths)
        }
    }

    /**
     * Returns false when the send could not be handed to SmsManager (a missing media file, say).
     */
    fun sendMmsWithMediaList(phoneNumber: String, title: String, message: String, mediaPaths: List<String>?): Boolean {
        return try {
            if (mediaPaths.isNullOrEmpty()) sendSms(phoneNumber, message) else sendMms(phoneNumber, title, message, mediaPaths)
            true
        } catch (e: Exception) {
            Log.e("MmsSender", "Send to $phoneNumber failed: ${e.message}", e)
            false
        }
    }

    /**
     * From API 31 the manager comes from the context, and before that from getDefault.
     */
    private fun smsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(SmsManager::class.java) else SmsManager.getDefault()

    private fun sendSms(phoneNumber: String, message: String) {
        val sms = smsManager()
        // divideMessage splits text too long for one SMS, and a single part goes out as one text
        // message.
        val parts = sms.divideMessage(message)
        if (parts.size > 1) {
            sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
        } else {
            sms.sendTextMessage(phoneNumber, null, message, null, null)
        }
    }

    private fun sendMms(phoneNumber: String, title: String, message: String, mediaPaths: List<String>) {
        val pdu = sendRequestPdu(phoneNumber, title, message, mediaPaths.map { File(it) })
        val dir = File(context.cacheDir, "mms").apply { mkdirs() }
        val file = File.createTempFile("send_", ".pdu", dir)
        file.writeBytes(pdu)
        // getUriForFile throws unless a provider with this authority covers the cache/mms folder,
        // and the catch in sendMmsWithMediaList then returns false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        smsManager().sendMultimediaMessage(context, uri, null, null, null)
    }

    /** WAP-209 M-Send.req: headers, then a multipart/mixed body with the text and each media file. */
    private fun sendRequestPdu(phoneNumber: String, title: String, message: String, media: List<File>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x8C.toByte(), 0x80.toByte())) // X-Mms-Message-Type: m-send-req
        out.write(0x98); writeText(out, "T" + java.lang.Long.toHexString(System.currentTimeMillis())) // X-Mms-Transaction-ID
        out.write(byteArrayOf(0x8D.toByte(), 0x92.toByte())) // X-Mms-MMS-Version: 1.2
        out.write(byteArrayOf(0x89.toByte(), 0x01, 0x81.toByte())) // From: insert-address-token
        // Only digits and '+' are kept, so "010-1234-5678" becomes "01012345678/TYPE=PLMN".
        out.write(0x97); writeText(out, phoneNumber.filter { it.isDigit() || it == '+' } + "/TYPE=PLMN") // To
        if (title.isNotEmpty()) {
            out.write(0x96) // Subject as an encoded string: length, charset utf-8, text
            val text = textBytes(title)
            // The length counts the charset byte written next plus the text and its terminator.
            writeValueLength(out, text.size + 1)
            out.write(0xEA)
            out.write(text)
        }
        out.write(byteArrayOf(0x84.toByte(), 0xA3.toByte())) // Content-Type: application/vnd.wap.multipart.mixed

        val parts = mutableListOf<Pair<ByteArray, ByteArray>>()
        if (message.isNotEmpty()) {
            // text/plain; charset=utf-8
            parts += partHeaders(byteArrayOf(0x03, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte()), "text_0.txt") to message.toByteArray(Charsets.UTF_8)
        }
        for (file in media) {
            // The type is guessed from the file name alone, and an unknown extension falls back to
            // a generic binary type.
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            // readBytes loads the whole file and throws if it is missing, which makes the send
            // return false.
            parts += partHeaders(textBytes(type), file.name) to file.readBytes()
        }
        // The body holds a part count, then for each part its header length, data length, headers
        // and data, with all counts as uintvars.
        writeUintvar(out, parts.size)
        for ((headers, data) in parts) {
            writeUintvar(out, headers.size)
            writeUintvar(out, data.size)
            out.write(headers)
            out.write(data)
        }
        return out.toByteArray()
    }

    private fun partHeaders(contentType: ByteArray, location: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(contentType)
        out.write(0x8E) // Content-Location
        writeText(out, location)
        return out.toByteArray()
    }

    private fun writeText(out: ByteArrayOutputStream, text: String) = out.write(textBytes(text))

    // Text-string: a leading byte of 0x80 or more is quoted with 0x7F; ends with NUL.
    private fun textBytes(text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        // A string whose first character is not ASCII gets the quote byte, and "" yields only the
        // NUL.
        if (bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) >= 0x80) out.write(0x7F)
        out.write(bytes)
        out.write(0)
        return out.toByteArray()
    }

    private fun writeValueLength(out: ByteArrayOutputStream, length: Int) {
        // Lengths up to 30 take one byte. A longer length takes byte 31 followed by a uintvar, so
        // 40 becomes 31, 40.
        if (length <= 30) out.write(length) else { out.write(31); writeUintvar(out, length) }
    }

    private fun writeUintvar(out: ByteArrayOutputStream, value: Int) {
        var shift = 28
        // Seven bits per byte, most significant group first, with the top bit set on every byte
        // but the last. For 300, shifts 28 to 14 give 0, so the loop stops at 7 and writes 0x82,
        // then 300 and 0x7F = 0x2C. For 0 only a single 0 is written.
        while (shift > 0 && (value ushr shift) == 0) shift -= 7
        while (shift > 0) {
            out.write(((value ushr shift) and 0x7F) or 0x80)
            shift -= 7
        }
        out.write(value and 0x7F)
    }
}
