package com.evtalio.core.outreach

/** SMTP account settings; port 465 means implicit TLS, any other port STARTTLS unless [security] says otherwise. */
data class SmtpConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val fromName: String,
    val fromEmail: String,
    val security: SmtpSecurity = if (port == 465) SmtpSecurity.SSL else SmtpSecurity.STARTTLS,
)
