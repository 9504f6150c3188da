/*
 * Wraps the app's backend HTTP endpoints for membership, push token, meeting notification, expiry
 * notice, error report and block lookups. Each public suspend function switches to Dispatchers.IO,
 * opens its own HttpURLConnection, and for POST and PUT writes a JSON body before reading the
 * response code. Every exception is caught, so callers get false (or nothing, for reportError)
 * instead of a throw. The user id comes from the FlutterSharedPreferences file, and
 * checkMembership keeps a membership end date in its own preferences file so it can skip the
 * network while that date lies in the future.
 */
package app.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used only to open the two preference files; every request is built from scratch,
 * so calls share no connection state.
 */
class ApiClient(private val context: Context) {
    /**
     * Holds the single "endDate" key, written only through setEndDate from checkMembership and
     * read back on the next membership check.
     */
    private val membershipPrefs: SharedPreferences = context.getSharedPreferences("MembershipCache", Context.MODE_PRIVATE)
    /**
     * Only read here, through the "flutter.userId" key; this class never writes to it.
     */
    private val flutterPrefs: SharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    
    /** The backend's address; the system property callbackpro.api.url points it elsewhere (a test server). */
    private fun api(path: String) = URL((System.getProperty("callbackpro.api.url") ?: "https://api.backend.example") + path)

    /**
     * Yields an empty string when the key is absent, and callers that need a user treat empty as
     * "no user".
     */
    private fun getUserId(): String {
        return flutterPrefs.getString("flutter.userId", "") ?: ""
    }
    
    /**
     * Null means nothing is cached, either never fetched or cleared after a response without an
     * end date.
     */
    private fun getEndDate(): String? {
        return membershipPrefs.getString("endDate", null)
    }
    
    /**
     * apply() writes to disk asynchronously, and a null value removes the key, so the next
     * getEndDate returns null.
     */
    private fun setEndDate(endDate: String?) {
        membershipPrefs.edit().putString("endDate", endDate).apply()
    }
    
    /**
     * Compares by calendar day: an end date equal to today counts as expired, while one for
     * tomorrow does not, because the parsed date (midnight of that day) must be strictly after
     * today's midnight.
     */
    private fun isExpired(endDateStr: String): Boolean {
        return try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between the IO threads that may run these checks.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val endDate = dateFormat.parse(endDateStr)
            // Truncating to midnight in the default time zone makes the comparison below ignore
            // the current time of day.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
            
            // A null parse result is treated as expired, which sends the caller to the server.
            endDate?.let { !it.after(today) } ?: true
        } catch (e: Exception) {
            Log.e("ApiClient", "Error parsing end date", e)
            // An unparseable stored date also counts as expired, so a bad cache entry forces a
            // fresh network check instead of granting access.
            true
        }
    }
    
    /**
     * Returns false without a user id, true straight from an unexpired cached date, and otherwise
     * asks the server and returns its success flag; non-200 codes and exceptions give false and
     * leave the cache untouched.
     */
    suspend fun checkMembership(): Boolean = withContext(Dispatchers.IO) {
        try {
            val userId = getUserId()
            if (userId.isEmpty()) {
                Log.e("ApiClient", "User ID not found")
                return@withContext false
            }
            
            // Check cached endDate first
            val cachedEndDate = getEndDate()
            // A missing or expired cached date falls through to the network call below.
            if (cachedEndDate != null && !isExpired(cachedEndDate)) {
                Log.d("ApiClient", "Using cached membership status - endDate: $cachedEndDate")
                return@withContext true
            }
            
            Log.d("ApiClient", "Calling membership API - cached endDate: $cachedEndDate")
            
            val url = api("/api/user/available?userId=$userId")
            val httpConn = url.openConnection() as HttpURLConnection
            
            httpConn.apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            // Reading responseCode is what sends the GET; timeouts of 10000 ms apply to both
            // connecting and reading.
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "Membership check response code: $responseCode")
            
            // On a non-200 reply the old cached date is kept, so an expired one still forces
            // another network call next time.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "Membership check response: $response")
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                // A JSON null for endDate comes back from optString as the text "null", which is
                // why the next check also rejects that string.
                val endDate = jsonResponse.optString("endDate", null)
                val message = jsonResponse.optString("message", "")
                
                // Cache endDate regardless of success status
                if (endDate != null && endDate != "null") {
                    setEndDate(endDate)
                    Log.d("ApiClient", "Cached new endDate: $endDate")
                } else {
                    // Clearing the key means the next checkMembership call goes to the server
                    // again.
                    setEndDate(null)
                }
                
                Log.d("ApiClient", "Membership status - success: $success, endDate: $endDate, message: $message")
                
                // The result is the server's flag, not the freshly cached date.
                return@withContext success
            } else {
                Log.e("ApiClient", "Membership check failed with code: $responseCode")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Error checking membership status", e)
            return@withContext false
        }
    }
    
    /**
     * 유저의 토큰을 업데이트하는 함수
     * @param userId 사용자 ID
     * @param token 토큰
     * @return 성공 여부
     */
    suspend fun updateUserToken(userId: String, token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Both userId and token are placed in the query string as given; this PUT sends no
            // request body.
            val url = api("/api/user/setUserToken?userId=$userId&token=$token")
            val httpConn = url.openConnection() as HttpURLConnection
            
            httpConn.apply {
                requestMethod = "PUT"
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "User token update response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "User token update response: $response")
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                
                Log.d("ApiClient", "User token update success: $success")
                // A 200 reply whose body lacks success, or has it false, gives false; a body that
                // is not JSON throws and is caught below, also giving false.
                return@withContext success
            } else {
                Log.e("ApiClient", "User token update failed with code: $responseCode")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Error updating user token", e)
            return@withContext false
        }
    }

    /**
     * 미팅 알림 전송 상태 업데이트 함수
     * @param userId 사용자 ID
     * @param meetingId 미팅 ID
     * @return 성공 여부
     */
    suspend fun updateMeetingNotification(userId: String, meetingId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = api("/api/meeting/updateNotificationSent")
            val httpConn = url.openConnection() as HttpURLConnection
            
            // The body always sets isNotificationSent to true; there is no way to reset the flag
            // through this method.
            val meetingRequest = JSONObject().apply {
                put("userId", userId)
                put("meetingId", meetingId)
                put("isNotificationSent", true)
            }
            
            httpConn.apply {
                requestMethod = "PUT"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
                // doOutput must be set before outputStream is requested, or the body cannot be
                // written.
                doOutput = true
            }
            
            // The body is written and the stream closed before responseCode is read, since reading
            // the code completes the request.
            httpConn.outputStream.use { outputStream ->
                OutputStreamWriter(outputStream).use { writer ->
                    writer.write(meetingRequest.toString())
                    writer.flush()
                }
            }
            
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "Meeting notification update response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "Meeting notification update response: $response")
                // Any 200 counts as success; the body is read only for the log and never parsed.
                return@withContext true
            } else {
                Log.e("ApiClient", "Meeting notification update failed with code: $responseCode")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Error updating meeting notification status", e)
            return@withContext false
        }
    }

    /**
     * 만료 알림을 전송하는 메서드
     * @return 성공 여부
     */
    suspend fun sendExpireNotification(): Boolean = withContext(Dispatchers.IO) {
        // Needs a user id like checkMembership; without one no request is made and false is
        // returned.
        try {
            val userId = getUserId()
            if (userId.isEmpty()) {
                Log.e("ApiClient", "User ID not found for notification")
                return@withContext false
            }
            
            val url = api("/api/notification/sendToUser")
            val httpConn = url.openConnection() as HttpURLConnection
            
            // The event id is built from local time down to the minute with the pattern
            // yyyy_MM_dd_HH_mm, so two calls within the same minute produce the same eventId.
            val eventId = "expire_${SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault()).format(Date())}"
            
            val notificationRequest = JSONObject().apply {
                put("userId", userId)
                put("title", "멤버십 종료 안내")
                put("body", "멤버십이 종료되어 문자가 발송되지 않았습니다.")
                put("data", JSONObject().apply {
                    put("type", "expire")
                    put("eventId", eventId)
                    put("url", "")
                    put("category", "system")
                })
            }
            
            httpConn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
            }
            
            httpConn.outputStream.use { outputStream ->
                OutputStreamWriter(outputStream).use { writer ->
                    writer.write(notificationRequest.toString())
                    writer.flush()
                }
            }
            
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "Notification send response code: $responseCode")
            
            // As with the meeting update, a 200 alone means true, whatever the body says.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "Notification send response: $response")
                return@withContext true
            } else {
                Log.e("ApiClient", "Notification send failed with code: $responseCode")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Error sending expire notification", e)
            return@withContext false
        }
    }

    /**
     * 클라이언트에서 발생한 에러의 로그를 API 서버로 전송
     * @param methodName 에러가 발생한 메서드명
     * @param errorMessage 에러 메시지
     * @param stackTrace 스택 트레이스
     */
    suspend fun reportError(methodName: String, errorMessage: String, stackTrace: String) {
        // Returns Unit and swallows every exception, so an error report never throws into the code
        // that is reporting a failure; the timeouts here are 5000 ms, half those of the other
        // calls.
        withContext(Dispatchers.IO) {
            try {
                // The id is not checked, so an empty userId is sent as is when none is stored.
                val userId = getUserId()
                val url = api("/api/error")
                val httpConn = url.openConnection() as HttpURLConnection
                
                val errorRequest = JSONObject().apply {
                    put("userId", userId)
                    put("methodName", methodName)
                    put("errorMessage", errorMessage)
                    put("stackTrace", stackTrace)
                    // Milliseconds since the epoch from the device clock, not from the server.
                    put("timestamp", System.currentTimeMillis())
                }
                
                httpConn.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                }
                
                // Closing the writer through use also closes the connection's output stream.
                OutputStreamWriter(httpConn.outputStream).use { writer ->
                    writer.write(errorRequest.toString())
                    writer.flush()
                }
                
                // Only the code is logged; the response body is never read and the outcome is not
                // reported to the caller.
                val responseCode = httpConn.responseCode
                Log.d("ApiClient", "Error report response code: $responseCode")
            } catch (e: Exception) {
                Log.e("ApiClient", "Failed to send error report", e)
            }
        }
    }

    /**
     * Strips the dashes from a random UUID (32 hex characters), keeps the first 8 and uppercases
     * them, e.g. "3f2a9c1b…" becomes "3F2A9C1B".
     */
    private fun generateShortId(): String {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8).uppercase()
    }
    
    /**
     * Sends a single-item items array and returns the blocked flag of the first result; any
     * failure, including an empty result list, ends in false.
     */
    suspend fun checkBlockStatus(msisdn: String, campaignId: String? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = api("/api/block/check")
            val httpConn = url.openConnection() as HttpURLConnection
            
            // 여러 번호를 확인할 수 있는 items 배열 생성
            val itemsObj = JSONObject().apply {
                put("items", JSONArray().apply {
                    put(JSONObject().apply {
                        put("msisdn", msisdn)
                        // When campaignId is null the key is left out entirely rather than sent as
                        // JSON null.
                        campaignId?.let { put("campaignId", it) }
                    })
                })
            }
            
            httpConn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
            }
            
            httpConn.outputStream.use { outputStream ->
                OutputStreamWriter(outputStream).use { writer ->
                    writer.write(itemsObj.toString())
                    writer.flush()
                }
            }
            
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "Block check response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "Block check response: $response")
                
                val jsonResponse = JSONObject(response)
                val results = jsonResponse.optJSONArray("results")
                // A missing or empty results array skips this branch and falls through to the
                // failure log and the false return.
                if (results != null && results.length() > 0) {
                    val firstResult = results.getJSONObject(0)
                    val isBlocked = firstResult.optBoolean("blocked", false)
                    
                    Log.d("ApiClient", "Block check result: blocked=$isBlocked for msisdn=$msisdn")
                    
                    return@withContext isBlocked
                }
            }
            // Also reached after a 200 with no results, so this line can log a failure with code
            // 200.
            Log.e("ApiClient", "Block check failed with code: $responseCode")
        } catch (e: Exception) {
            Log.e("ApiClient", "Error checking block status", e)
        }
        
        return@withContext false // 에러 발생시 차단되지 않은 것으로 간주
    }
    
    /**
     * The matchingId goes into the URL path as given, and only the msisdn is sent in the JSON
     * body.
     */
    suspend fun saveBlockMatching(msisdn: String, matchingId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = api("/api/block/matching/${matchingId}")
            val httpConn = url.openConnection() as HttpURLConnection
            
            val blockRequest = JSONObject().apply {
                put("msisdn", msisdn)
            }
            
            httpConn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
            }
            
            httpConn.outputStream.use { outputStream ->
                OutputStreamWriter(outputStream).use { writer ->
                    writer.write(blockRequest.toString())
                    writer.flush()
                }
            }
            
            val responseCode = httpConn.responseCode
            Log.d("ApiClient", "Block matching save response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = httpConn.inputStream.bufferedReader().use { it.readText() }
                Log.d("ApiClient", "Block matching save response: $response")
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                
                Log.d("ApiClient", "Block matching save success: $success")
                
                // A 200 reply still gives false when the body's success is missing or false.
                return@withContext success
            } else {
                Log.e("ApiClient", "Block matching save failed with code: $responseCode")
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Error saving block matching", e)
        }
        
        return@withContext false // 에러 발생시 저장 실패로 간주
    }
}
