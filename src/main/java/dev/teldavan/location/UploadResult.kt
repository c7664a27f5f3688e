package dev.teldavan.location

/** The outcome of an upload, classified so the sender picks the right strategy. */
internal sealed class UploadResult {
    /** 2xx — the fixes were accepted. */
    object Accepted : UploadResult()

    /** 401 — the device token is no longer valid. */
    object NeedsToken : UploadResult()

    /** 403 / 404 — the server refuses the upload. */
    data class Refused(val status: Int) : UploadResult()

    /** 408 / 429 / 5xx / transport error — try again later. */
    data class Retry(val reason: String) : UploadResult()

    /** Any other status: a non-retryable client error. */
    data class Rejected(val status: Int) : UploadResult()
}
