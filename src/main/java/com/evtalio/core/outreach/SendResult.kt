package com.evtalio.core.outreach

/** Outcome of one send: [ok], or a failure that is [retryable] (transient) or final, with its [message]. */
data class SendResult(val ok: Boolean, val retryable: Boolean = false, val message: String = "") {
    companion object {
        val OK = SendResult(ok = true)

        fun transient(message: String) = SendResult(ok = false, retryable = true, message = message)

        fun permanent(message: String) = SendResult(ok = false, retryable = false, message = message)
    }
}
