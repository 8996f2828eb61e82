package de.talsadex.tvplayer.license

/**
 * Only TRIAL and LICENSED make LicenseState.allowed true.
 */
enum class LicenseStatus {
    UNKNOWN,
    /** Testzeitraum (App nutzbar). */
    TRIAL,
    /** Lizenziert (App nutzbar). */
    LICENSED,
    EXPIRED,
    PENDING,
    BLOCKED,
    NEEDS_ONLINE,
}
