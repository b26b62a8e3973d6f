package com.evtalio.core.outreach

/** Implicit TLS, STARTTLS upgrade, or plain (NONE). */
enum class SmtpSecurity { SSL, STARTTLS, NONE }
