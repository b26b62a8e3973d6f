package com.evtalio.core.normalize

/**
 * Best-effort phone classification. Only [MOBILE] numbers are treated as
 * WhatsApp-capable; [LANDLINE] and [UNKNOWN] numbers are not.
 */
enum class PhoneKind { MOBILE, LANDLINE, UNKNOWN }
