package com.evtalio.core.websearch

/** Error taxonomy for web search failures. */
enum class ErrorKind { AUTH, QUOTA, RATE, NETWORK, SERVER, BAD_RESPONSE }
