package com.evtalio.core.outreach

import kotlin.random.Random

/**
 * Движок рассылки: решает, когда слать, и делает об этом запись в [store].
 *
 * Сам ничего не опрашивает и не спит — только снимает снимок времени и выполняет решение.
 * [tick] идёт по циклу и на каждом шаге спрашивает планировщика, что делать дальше:
 *
 *  - Rebase — спланировать расписание оставшихся задач заново и спросить снова;
 *  - SendNow — отдать первую задачу в [deliver], записать исход, перепланировать хвост и выйти;
 *  - ничего не пора (Wait) или очередь пуста (Idle) — выйти, вернув, когда ждать снова.
 *
 * Цикл ограничен [MAX_ROUNDS] кругами; если они исчерпаны, выходим и просим разбудить
 * к ближайшей запланированной задаче.
 */
class OutreachEngine(
    private val store: OutreachStore,
    private val config: suspend () -> OutreachConfig,
    private val deliver: suspend (OutreachItem) -> SendResult,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: Random = Random.Default,
) {
    /**
     * Выполнить один «тик»: отправить не более одной задачи, которой пора по плану, и вернуть итог.
     *
     * Вызывающему нужно только запланировать следующий запуск на момент, возвращённый в [TickOutcome].
     */
    suspend fun tick(): TickOutcome {
        // The config is read once, and every round in this tick uses the same values.
        val cfg = config()
        var sent = 0
        var failed = 0
        var lastActivity: Long? = null // момент последней попытки отправки за этот прогон
        var rounds = 0

        // The post-increment bounds the loop to MAX_ROUNDS passes, so repeated Rebase decisions
        // cannot spin forever without sending.
        while (rounds++ < MAX_ROUNDS) {
            val now = clock()
            val pending = store.pending()
            if (pending.isEmpty()) return TickOutcome(sent, failed, null)

            val today = cfg.dateOf(now)
            val sentToday = store.sentSince(cfg.startOfDay(today))
            // Spacing counts from the later of today's last success and this run's last attempt,
            // so a failed send still delays the next one.
            val last = listOfNotNull(sentToday.maxOrNull(), lastActivity).maxOrNull()
            val next = pending.first()

            when (val d = OutreachPlanner.decide(now, next.scheduledAt, sentToday.size, last, cfg)) {
                TickDecision.Idle -> return TickOutcome(sent, failed, null)

                is TickDecision.Wait -> return TickOutcome(sent, failed, d.untilMs)

                TickDecision.Rebase -> rebase(pending, now, sentToday, last, cfg)

                TickDecision.SendNow -> {
                    val res = deliver(next)
                    // The time is read after delivery, so marks and spacing use the moment the
                    // send finished.
                    val at = clock()
                    lastActivity = at // и неудачная попытка считается активностью

                    if (res.ok) {
                        store.markSent(next.id, at)
                        sent++
                    } else {
                        val attempts = next.attempts + 1
                        // A non-retryable result drops the item at once; otherwise, with
                        // MAX_ATTEMPTS = 3, the first two failures are retried and the third drops
                        // it.
                        val exhausted = !res.retryable || attempts >= MAX_ATTEMPTS
                        // Попытку отмечаем всегда; задачу бросаем, когда повтор невозможен или попытки исчерпаны.
                        store.markAttempt(next.id, attempts, res.message, exhausted)
                        if (exhausted) failed++
                    }

                    // После отправки перепланируем оставшиеся задачи с учётом уже сделанного.
                    rebase(store.pending(), at, store.sentSince(cfg.startOfDay(cfg.dateOf(at))), at, cfg)
                    return TickOutcome(sent, failed, store.pending().firstOrNull()?.scheduledAt)
                }
            }
        }

        // Круги исчерпаны — просим разбудить к ближайшей запланированной задаче.
        return TickOutcome(sent, failed, store.pending().firstOrNull()?.scheduledAt)
    }

    /**
     * Перераспределить оставшиеся задачи по слотам с учётом уже отправленного сегодня
     * и последней активности.
     */
    private suspend fun rebase(
        pending: List<OutreachItem>,
        now: Long,
        sentToday: List<Long>,
        lastActivity: Long?,
        cfg: OutreachConfig,
    ) {
        if (pending.isEmpty()) return

        val booked = OutreachPlanner.loads(sentToday, emptyList(), cfg).toMutableMap()
        val today = cfg.dateOf(now)
        val here = booked[today] ?: DayLoad()
        // This folds the last attempt into today's load, so the new plan keeps its gap after a
        // failed send too.
        booked[today] = DayLoad(here.count, listOfNotNull(here.lastAtMs, lastActivity).maxOrNull())

        val slots = OutreachPlanner.plan(pending.size, now, booked, cfg, random)
        // zip stops at the shorter list, so items beyond the returned slots get no entry in the
        // map.
        store.reschedule(pending.zip(slots).associate { (item, slot) -> item.id to slot })
    }

    companion object {
        /** Сколько попыток отправки одной задачи допускается. */
        const val MAX_ATTEMPTS = 3

        /** Сколько кругов «перепланировали → снова спрашиваем» допустимо за один прогон. */
        private const val MAX_ROUNDS = 3
    }
}
