/*
 * Keeps this device's license status. init builds a device hash once; refresh and activate send it
 * with model, platform and app version to the server, and only ECDSA-signed responses bound to
 * that hash are accepted. init must run first, because every other call reads the preferences and
 * hash it sets. A verified payload is stored, and evaluateCached re-checks the stored copy when
 * offline. Both paths end in parse, which builds a LicenseState and publishes it through the
 * Compose state, applying offline grace and clock-rollback checks to cached data.
 */
package de.talsadex.tvplayer.license

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseManager {
    private const val BASE_URL = "https://detv.example/api.php"
    private const val PUBKEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQfRo4Y+xI5Wh6pcjldmcLAh8lx+Z12QWvXrJmOr/5iMe6wjjgzei92+IzMm5ynO0JgQS8nGTmj2Tm+WBBEv7LQ=="

    /**
     * Compose state read by the UI; here it is replaced whole, only by store and evaluateCached.
     */
    val state: MutableState<LicenseState> = mutableStateOf(LicenseState())
    lateinit var deviceHash: String
        private set
    private lateinit var sp: SharedPreferences
    private var model = ""
    private var platform = ""
    private var version = ""

    fun init(context: Context) {
        // Repeat calls do nothing, so the hash and the cached state are computed once per process.
        if (this::sp.isInitialized) return
        val ctx = context.applicationContext
        // This must be assigned before rawDeviceId runs, because the fallback ID is read from and
        // written to these preferences.
        sp = ctx.getSharedPreferences("detv_license", 0)
        deviceHash = sha256("DETV|" + rawDeviceId(ctx))
        // Capitalises the first letter of each space-separated word and caps the result at 110
        // characters, e.g. "samsung" plus "SM-T500" gives "Samsung SM-T500".
        model = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").split(' ')
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }.take(110)
        platform = detectPlatform(ctx)
        version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        // Publishes a status from the cached payload at once, so the UI has one before any network
        // call.
        evaluateCached()
    }

    /** Rohe Geräte-ID (nie den Hash) — Basis für den Geräte-Hash. */
    private fun rawDeviceId(ctx: Context): String {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        // Fehlende oder bekannte fehlerhafte ID: gespeicherte Ersatz-ID verwenden
        if (aid.isNullOrBlank() || aid == "9774d56d682e549c") {
            // The random UUID is stored once and reused, so the device hash stays stable across
            // launches while the preferences survive.
            var id = sp.getString("fallback_id", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                sp.edit().putString("fallback_id", id).apply()
            }
            return id
        }
        return aid
    }

    /** Angezeigte Geräte-MAC: deterministisch aus dem Hash, Format XX:XX:XX:XX:XX:XX. */
    fun getMac(): String =
        deviceHash.take(12).uppercase().chunked(2).joinToString(":")

    /** 6-stelliger Geräte-Key, abgeleitet aus dem Geräte-Hash. */
    fun getDeviceKey(): String {
        // The first 8 hex digits give at most 4,294,967,295, which fits a Long; e.g. "000f4241" is
        // 1,000,001, whose remainder 1 is padded to "000001".
        val h = sha256("DETVKEY|" + deviceHash).take(8).toLong(16)
        return (h % 1_000_000L).toString().padStart(6, '0')
    }

    private fun detectPlatform(ctx: Context): String {
        val pm = ctx.packageManager
        // The checks run in order, so a device reporting both TV features is labelled "Fire TV";
        // screen size is only consulted when neither feature is present.
        return when {
            pm.hasSystemFeature("amazon.hardware.fire_tv") -> "Fire TV"
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "Android TV"
            (ctx.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE -> "Tablet"
            else -> "Handy"
        }
    }

    val isAllowed: Boolean get() = state.value.allowed

    /**
     * Returns true only when a signed response was received and stored; any failure, including a
     * bad signature, re-evaluates the cache and returns false.
     */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = baseBody()
            val r = post("check", body)
            store(r.first, r.second)
            true
        } catch (e: Exception) {
            evaluateCached()
            false
        }
    }

    /** Gibt (ok, message) zurück. */
    suspend fun activate(code: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            // Trimming and upper-casing make input with stray spaces or lower case send the same
            // code.
            val body = baseBody().put("code", code.trim().uppercase())
            val r = post("activate", body)
            store(r.first, r.second)
            // The ok flag and message come from the verified payload; a server "error" field
            // instead surfaces as the exception message in the catch.
            val o = JSONObject(r.first)
            Pair(o.optBoolean("ok"), o.optString("message", ""))
        } catch (e: Exception) {
            Pair(false, e.message ?: "Keine Verbindung zum Server")
        }
    }

    private fun baseBody(): JSONObject = JSONObject()
        .put("device", deviceHash)
        .put("model", model)
        .put("platform", platform)
        .put("version", version)

    /** Liefert (payload, sig) der signierten Antwort. */
    private fun post(action: String, body: JSONObject): Pair<String, String> {
        // The setting detv.license.url (a system property) points the check at another server,
        // such as the stand-in on this machine; by default it is BASE_URL.
        val url = System.getProperty("detv.license.url") ?: BASE_URL
        val c = URL("$url?action=$action").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.setRequestProperty("Accept", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Non-2xx bodies are read from the error stream so a JSON "error" field is still
            // reported; a missing or blank body becomes "{}" and then fails on the absent
            // "payload" key.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: ""
            val obj = JSONObject(text.ifBlank { "{}" })
            if (obj.has("error")) throw IOException(obj.getString("error"))
            val payload = obj.getString("payload")
            val sig = obj.getString("sig")
            // The payload string is kept exactly as received, because the signature covers those
            // bytes and is checked again from preferences later.
            if (!verify(payload, sig)) throw IOException("Ungültige Serverantwort")
            return Pair(payload, sig)
        } finally {
            c.disconnect()
        }
    }

    private fun verify(payload: String, sig: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBKEY_B64, Base64.DEFAULT)))
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(key)
            s.update(payload.toByteArray(Charsets.UTF_8))
            if (!s.verify(Base64.decode(sig, Base64.DEFAULT))) return false
            // A correctly signed payload issued for a different device hash is rejected here.
            JSONObject(payload).optString("device") == deviceHash // Antwort muss zu diesem Gerät gehören
        } catch (_: Exception) {
            // Decoding, key or JSON failures count as an invalid signature instead of propagating.
            false
        }
    }

    private fun store(payload: String, sig: String) {
        val nowMs = System.currentTimeMillis()
        // max_seen keeps the largest of the stored value, the device clock and the server time, so
        // a server clock ahead of the device raises the floor used by the rollback check.
        val serverMs = JSONObject(payload).optLong("server_time", nowMs)
        sp.edit()
            .putString("payload", payload)
            .putString("sig", sig)
            .putLong("last_ok", nowMs)
            .putLong("max_seen", max(sp.getLong("max_seen", 0L), max(nowMs, serverMs)))
            .apply()
        // online=true skips the offline expiry checks, since the status is fresh from the server.
        state.value = parse(payload, online = true)
    }

    private fun evaluateCached() {
        val payload = sp.getString("payload", null)
        val sig = sp.getString("sig", null)
        // A missing or unverifiable cache, as on first launch, yields UNKNOWN with default fields.
        if (payload == null || sig == null || !verify(payload, sig)) {
            state.value = LicenseState(status = LicenseStatus.UNKNOWN)
            return
        }
        val now = System.currentTimeMillis()
        val maxSeen = sp.getLong("max_seen", 0L)
        // One hour of tolerance: if max_seen is 12:00 and the clock reads 10:30, then 11:30 is
        // still earlier, so the state is forced to NEEDS_ONLINE.
        if (now + 3_600_000L < maxSeen) { // Uhr spürbar zurückgedreht
            state.value = parse(payload, online = false).copy(status = LicenseStatus.NEEDS_ONLINE)
            return
        }
        // max_seen only moves forward, so a later clock rollback is still detected.
        sp.edit().putLong("max_seen", max(maxSeen, now)).apply()
        state.value = parse(payload, online = false)
    }

    private fun parse(payload: String, online: Boolean): LicenseState {
        val o = JSONObject(payload)
        val now = System.currentTimeMillis()
        // Defaults to 14 days when the server sends no value.
        val gracePeriod = o.optInt("offline_days", 14)
        val trialEnd = o.optLong("trial_end")
        var status = when (o.optString("status")) {
            "trial" -> LicenseStatus.TRIAL
            "licensed" -> LicenseStatus.LICENSED
            "pending" -> LicenseStatus.PENDING
            "blocked" -> LicenseStatus.BLOCKED
            else -> LicenseStatus.EXPIRED
        }
        // Offline-Grace: läuft die Prüfung im Cache ab, Server muss erreichbar sein
        if (!online) {
            val lastOk = sp.getLong("last_ok", 0L)
            // trial_end reads as 0 when absent, so such a cached trial counts as expired offline.
            if (status == LicenseStatus.TRIAL && now >= trialEnd) status = LicenseStatus.EXPIRED
            // With 14 days the limit is 1,209,600,000 ms; the product is computed as a Long, so
            // any Int day count fits.
            if (status == LicenseStatus.LICENSED && now - lastOk > gracePeriod * 86_400_000L) {
                status = LicenseStatus.NEEDS_ONLINE
            }
        }
        val pricesArr = o.optJSONArray("prices")
        val prices = if (pricesArr == null) emptyList()
        else (0 until pricesArr.length()).map { pricesArr.optInt(it) }
        val up = o.optJSONObject("update")
        val update = up?.let {
            UpdateInfo(it.optLong("version_code"), it.optString("version_name"),
                it.optString("notes"), it.optString("url"))
        }
        val plArr = o.optJSONArray("playlists")
        val remotePlaylists = if (plArr == null) emptyList()
        else (0 until plArr.length()).mapNotNull { i ->
            val p = plArr.optJSONObject(i) ?: return@mapNotNull null
            RemotePlaylist(
                p.optInt("id"), p.optString("name"), p.optString("url"),
                p.optString("epg"), p.optBoolean("pin"),
                p.optString("salt"), p.optString("hash")
            )
        }
        return LicenseState(
            status = status,
            trialEnd = trialEnd,
            licenseCode = o.optString("license_code"),
            slots = o.optInt("slots"),
            used = o.optInt("used"),
            payUrl = o.optString("pay_url"),
            manageUrl = o.optString("manage_url"),
            prices = prices,
            update = update,
            offlineDays = gracePeriod,
            message = o.optString("message"),
            playlists = remotePlaylists
        )
    }

    /**
     * Lower-case hex, 64 characters; getMac and getDeviceKey slice and parse this format.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
