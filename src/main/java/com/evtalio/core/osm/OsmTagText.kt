package com.evtalio.core.osm

import com.evtalio.core.model.NicheTag

/**
 * Превращает текст, который пишет пользователь, в список [NicheTag] — и обратно.
 *
 * Пары `key=value`, как принято в OpenStreetMap, разделяются запятой, точкой
 * с запятой или переводом строки. В одну нишу кладём до [MAX_TAGS] тегов.
 */
object OsmTagText {

    /** Наибольшее число тегов в одной нише. */
    const val MAX_TAGS = 8

    // Ключ OSM: начинается со строчной буквы, дальше строчные буквы, цифры, `_` и `:`, до 41 знака.
    private val keyRe = Regex("[a-z][a-z0-9_:]{0,40}")

    /**
     * Значение OSM: латинские буквы, цифры и `_:;-`, от 1 до 60 знаков,
     *   без пробелов и прочих символов.
     */
    private val valueRe = Regex("[A-Za-z0-9_:;\\-]{1,60}")

    data class Parsed(
        val tags: List<NicheTag>,
        val invalid: List<String>,
    ) {
        // Blank or separator-only text yields no tags, so ok is false even when nothing is
        // invalid.
        val ok: Boolean get() = invalid.isEmpty() && tags.isNotEmpty()
    }

    /** Проверяет ключ и значение одного тега. */
    fun isValid(tag: NicheTag): Boolean = keyRe.matches(tag.key) && valueRe.matches(tag.value)

    /** Разбирает сырой ввод. Невалидные части не глушатся — возвращаются списком. */
    fun parse(text: String): Parsed {
        val tags = mutableListOf<NicheTag>()
        val invalid = mutableListOf<String>()
        // A ';' separates pairs only before the next key, so an OSM multi-value like
        // "cuisine=pizza;burger" stays whole.
        val parts = text.split(Regex(",|\n|;(?=\\s*[a-z][a-z0-9_:]*\\s*=)")).map { it.trim() }.filter { it.isNotEmpty() }
        for (p in parts) {
            // limit = 2 puts everything after the first '=' into the value, so "a=b=c" gives value
            // "b=c", which fails valueRe and goes to invalid.
            val eq = p.split('=', limit = 2)
            val tag = if (eq.size == 2) {
                // Spaces around '=' are dropped, so "shop = bakery" is accepted.
                NicheTag(eq[0].trim(), eq[1].trim())
            } else {
                null
            }
            // Нераспознанные и невалидные части уходят в `invalid`, повторы пропускаются.
            if (tag == null || !isValid(tag)) invalid += p else if (tags.none { it.key == tag.key && it.value == tag.value }) {
                tags += tag
            }
        }
        // The cap counts tags after duplicates are skipped: with 10 distinct valid tags the first
        // 8 are kept and ok becomes false.
        if (tags.size > MAX_TAGS) {
            invalid += "more than $MAX_TAGS tags"
            return Parsed(tags.take(MAX_TAGS), invalid)
        }
        return Parsed(tags, invalid)
    }

    /**
     * Та же граница, что и у парсера: отфильтровать невалидные,
     *   убрать дубликаты и оставить не более [MAX_TAGS].
     */
    fun sanitize(tags: List<NicheTag>): List<NicheTag> =
        tags
            .filter { isValid(it) }
            .distinctBy { it.key to it.value }
            .take(MAX_TAGS)

    /** Обратно в редактируемый текст, тот же формат, что принимает [parse]. */
    fun format(tags: List<NicheTag>): String =
        tags.joinToString(", ") { "${it.key}=${it.value}" }
}
