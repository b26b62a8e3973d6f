package com.evtalio.core.normalize

/**
 * Conservative mobile-vs-landline classifier for the E.164 numbers
 * [PhoneNormalizer] already cleaned up. It only recognizes the country
 * codes listed in [rules]; anything else returns [PhoneKind.UNKNOWN]
 * rather than guessing.
 */
object PhoneClassifier {

    /**
     * [mobile] and [landline] patterns are matched against the national
     * significant number — the digit string left after stripping
     * [cc] from an E.164 number's digits. Mobile is tested first.
     */
    private data class Rule(
        val cc: String,
        val mobile: Regex,
        val landline: Regex? = null,
    )

    private val rules: List<Rule> = listOf(
        Rule("92", Regex("""3\d{9}"""), Regex("""[1-9]\d{7,10}""")),               // Pakistan
        Rule("91", Regex("""[6-9]\d{9}"""), Regex("""[1-5]\d{8,10}""")),           // India
        Rule("44", Regex("""7[1-9]\d{8}"""), Regex("""[1-3]\d{8,9}""")),           // United Kingdom
        Rule("971", Regex("""5\d{8}"""), Regex("""[2-4679]\d{7}""")),              // UAE
        Rule("966", Regex("""5\d{8}"""), Regex("""1\d{8}""")),                     // Saudi Arabia
        Rule("880", Regex("""1[3-9]\d{8}"""), Regex("""[2-9]\d{7,9}""")),           // Bangladesh
        Rule("93", Regex("""7\d{8}""")),                                           // Afghanistan
        Rule("98", Regex("""9\d{9}"""), Regex("""[1-8]\d{9}""")),                  // Iran
        Rule("90", Regex("""5\d{9}"""), Regex("""[2-4]\d{9}""")),                  // Turkey
    )

    fun kind(e164: String?): PhoneKind {
        if (e164 == null) return PhoneKind.UNKNOWN
        val cleaned = e164.trim()
        // Bare national numbers that normalize returns without '+' always classify as UNKNOWN.
        if (!cleaned.startsWith("+")) return PhoneKind.UNKNOWN
        // Separators after '+' are ignored: "+92 300-1234567" becomes "923001234567".
        val digits = cleaned.drop(1).filter { it.isDigit() }
        // Longest calling code is tried first.
        val rule = rules
            .sortedByDescending { it.cc.length }
            .firstOrNull { digits.startsWith(it.cc) }
            ?: return PhoneKind.UNKNOWN
        // Example: "+923001234567" has national number "3001234567", whose 10 digits match 3\d{9},
        // so it is MOBILE.
        val national = digits.removePrefix(rule.cc)
        return when {
            rule.mobile.matches(national) -> PhoneKind.MOBILE
            // A rule with no landline pattern, such as "93", never yields LANDLINE. Its non-mobile
            // numbers are UNKNOWN.
            rule.landline?.matches(national) == true -> PhoneKind.LANDLINE
            else -> PhoneKind.UNKNOWN
        }
    }

    /**
     * A null phone becomes "", which normalize rejects, so the result is false. Normalization uses
     * the default "PK" region.
     */
    fun canWhatsApp(phone: String?): Boolean = kind(PhoneNormalizer.normalize(phone ?: "")) == PhoneKind.MOBILE
}
