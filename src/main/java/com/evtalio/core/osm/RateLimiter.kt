package com.evtalio.core.osm

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Не более одного запроса за раз и пауза [minIntervalMs] между ними.
 *
 * После HTTP 429 или 406 ([noteHttpStatus]) следующий запрос через этот
 *   лимитер ждёт [backoffMs]. Пауза хранится как следующее допустимое время вызова.
 */
class RateLimiter(
    private val minIntervalMs: Long = 1_100,
    private val backoffMs: Long = 30_000,
) {
    private val mutex = Mutex()
    private val nextAllowedAt = AtomicLong(0L)

    suspend fun <T> withPermit(block: suspend () -> T): T {
        mutex.withLock {
            // Дождаться следующего допустимого времени: оно задаёт и минимальный
            //   интервал, и текущий backoff после 429/406.
            val wait = nextAllowedAt.get() - System.currentTimeMillis()
            // The delay runs while the mutex is held, so other callers queue behind it and run one
            // at a time.
            if (wait > 0) delay(wait)
            try {
                // finally also runs when block throws, so a failed request still delays the next
                // one.
                return block()
            } finally {
                // Допустимое время только продлевается: backoff, выставленный
                //   во время запроса ([noteHttpStatus]), не сокращается.
                nextAllowedAt.updateAndGet {
                    maxOf(it, System.currentTimeMillis() + minIntervalMs)
                }
            }
        }
    }

    /**
     * Вызывающий сообщает код последнего ответа; при HTTP 429 или 406
     *   следующий запрос через этот лимитер ждёт [backoffMs].
     * @param code HTTP-код последнего ответа. Вызов без эффекта, если не 429/406.
     */
    fun noteHttpStatus(code: Int) {
        if (code == 429 || code == 406) {
            // This runs outside the mutex, so a caller that has already computed its wait is not
            // held back by this backoff.
            nextAllowedAt.set(System.currentTimeMillis() + backoffMs)
        }
    }
}
