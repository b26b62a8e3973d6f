@file:JvmName("CrashHandlerKt")

package com.evtalio.app.crash

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * An edge-safe flow terminator. Instead of letting a failing flow crash the app,
 * record the failure non-fatally ([CrashHandler.note]) and emit the screen's own
 * empty/error [fallback] so the user keeps using the app.
 */
fun <T, R : T> Flow<R>.orFallback(where: String, fallback: T): Flow<T> =
    catch<T> { e -> CrashHandler.note(where, e); emit(fallback) }
