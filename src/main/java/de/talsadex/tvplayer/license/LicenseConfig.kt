package de.talsadex.tvplayer.license

/**
 * App-weite Konstanten für das Lizenz-System.
 */
object LicenseConfig {
    /** Basis-URL des Servers (mit abschließendem Slash). */
    const val BASE_URL = "https://license.example/"

    /** Öffentlicher Schlüssel (Base64 X.509/SPKI, EC P-256) — nicht geheim. */
    const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQfRo4Y+xI5Wh6pcjldmcLAh8lx+Z12QWvXrJmOr/5iMe6wjjgzei92+IzMm5ynO0JgQS8nGTmj2Tm+WBBEv7LQ=="
}
