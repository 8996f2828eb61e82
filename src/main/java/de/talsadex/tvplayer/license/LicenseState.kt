/*
 * Holds one immutable license snapshot; the app counts as usable only in TRIAL or LICENSED, and
 * the remaining trial time is reported in whole days, rounded up.
 */
package de.talsadex.tvplayer.license

/**
 * Aktueller Lizenz-Zustand.
 */
data class LicenseState(
    val status: LicenseStatus = LicenseStatus.UNKNOWN,
    val trialEnd: Long = 0L,
    val licenseCode: String = "",
    val slots: Int = 0,
    val used: Int = 0,
    val payUrl: String = "",
    val manageUrl: String = "",
    val prices: List<Int> = emptyList(),
    val update: UpdateInfo? = null,
    val offlineDays: Int = 14,
    val message: String = "",
    val playlists: List<RemotePlaylist> = emptyList(),
) {
    /** Die App darf genutzt werden (Trial oder lizenziert). */
    val allowed: Boolean
        get() = status == LicenseStatus.TRIAL || status == LicenseStatus.LICENSED

    /** Verbleibende Trial-Tage, aufgerundet (0 = Trial abgelaufen). */
    fun trialDaysLeft(now: Long = System.currentTimeMillis()): Int {
        val remaining = trialEnd - now
        // Adding one day minus 1 ms before the integer division rounds up, so 1 ms left gives 1
        // and 86,400,001 ms gives 2; expired trials give 0.
        return ((remaining + 86_399_999L) / 86_400_000L).toInt().coerceAtLeast(0)
    }
}
