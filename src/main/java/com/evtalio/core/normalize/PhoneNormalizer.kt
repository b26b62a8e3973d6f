package com.evtalio.core.normalize

object PhoneNormalizer {
    /** Best-effort calling codes for common ISO country codes. */
    val CALLING_CODES = mapOf(
        "GB" to "44", "US" to "1", "CA" to "1", "AE" to "971", "SA" to "966",
        "IN" to "91", "BD" to "880", "AU" to "61", "DE" to "49", "FR" to "33",
        "TR" to "90", "QA" to "974", "KW" to "965", "MY" to "60", "SG" to "65",
        "ZA" to "27", "NG" to "234", "EG" to "20", "ID" to "62", "IE" to "353",
        "NZ" to "64", "IT" to "39", "ES" to "34", "NL" to "31",
    )

    // An optional "+", then a digit run with spaces, dots, dashes and
    // parentheses in between, starting and ending with a digit.
    private val candidate = Regex("""(?:\+?\d[\d\s().-]{6,}\d)""")

    // Where an over-long run is split: white space before a trunk 0 or an area code in parentheses,
    // so two numbers separated only by a space or a line break are both kept.
    private val numberStart = Regex("""\s+(?=[0(])""")

    // Shaped like a date (2025-04-26, 2025.04.26, 26/04/2025); such
    // candidates are not treated as phone numbers.
    private val datePattern = Regex("""\d{4}[-./]\d{1,2}[-./]\d{1,2}|\d{1,2}[-./]\d{1,2}[-./]\d{2,4}""")

    /** Returns E.164 (+countrycode…) or null if it isn't a plausible number. */
    fun normalize(raw: String, defaultRegion: String = "PK"): String? {
        // Keep the leading +, strip other symbols, drop non-digits after it.
        val keepPlus = raw.filter { it.isDigit() || it == '+' }
        var number = if (keepPlus.startsWith("+")) "+" + keepPlus.drop(1).filter { it.isDigit() }
        else keepPlus.filter { it.isDigit() }

        // A leading "00" is an international call prefix.
        if (!number.startsWith("+") && number.startsWith("00") && number.length > 4) {
            // "0044…" becomes "+44…". The length guard leaves very short "00" strings alone.
            number = "+" + number.drop(2)
        }

        // Some local formats use "0" between a country code and the subscriber
        // number (for example +92 0321...). Normalize it to E.164.
        if (number.startsWith("+920")) {
            // "+920321…" becomes "+92321…".
            number = "+92" + number.drop(4)
        }

        // The 7–15 digit check runs after the "00" and "+920" rewrites, so dropped prefixes don't
        // count.
        val digits = number.removePrefix("+")
        // A plausible number has 7–15 digits.
        if (digits.length < 7 || digits.length > 15) return null

        // Local Pakistani mobile: 03001234567 -> +923001234567
        if (defaultRegion == "PK" && number.startsWith("03") && number.length == 11) {
            // "03001234567" has 11 characters and becomes "+923001234567".
            return "+92" + number.drop(1)
        }

        // Other PK national numbers with a single leading 0.
        if (defaultRegion == "PK" && number.startsWith("0") && !number.startsWith("00") &&
            number.length in 10..12
        ) {
            // Example: "0421234567" becomes "+92421234567". A "00" prefix here would already have
            // become "+".
            return "+92" + number.drop(1)
        }

        // National-format local number outside PK: prepend the region's
        // calling code (e.g. 020… + GB → +4420…).
        if (defaultRegion != "PK" && !number.startsWith("+")) {
            // An unknown region code yields null and skips the prefixing.
            val cc = CALLING_CODES[defaultRegion.uppercase()]
            if (cc != null) {
                // NANP (US/CA): 10 digits is the full national number, 11 with
                // a leading 1 is already carrying the country code.
                if (cc == "1") {
                    // "2125550123" becomes "+12125550123". Other NANP lengths fall through.
                    if (number.length == 10) return "+1$number"
                    if (number.length == 11 && number.startsWith("1")) return "+$number"
                } else if (number.startsWith("0")) {
                    // For GB, "02079460018" becomes "+442079460018". Numbers without a leading 0
                    // fall through.
                    return "+$cc" + number.drop(1)
                }
            }
        }

        // A number starting with the PK country code but written without "+"
        // (e.g. "923001234567"). Recover it into E.164.
        if (number.startsWith("92") && number.length in 11..13) {
            // This runs for every region, so a non-PK bare number starting with "92" and 11–13
            // digits long is also given "+".
            return "+$number"
        }

        // Anything else (bare local number, unknown country code) is returned
        // as-is rather than guessed at.
        if (number.startsWith("+")) return number
        // This can return digits without '+', which is not E.164. An example is a local number
        // whose region has no calling code.
        return number
    }

    /** Extract plausible phone numbers from free text, normalized to E.164. */
    fun extract(text: String, defaultRegion: String = "PK"): List<String> =
        candidate.findAll(text)
            .flatMap { m -> if (m.value.count(Char::isDigit) > 13) m.value.split(numberStart).asSequence() else sequenceOf(m.value) }
            .map { it.trim() }
            .filterNot { datePattern.matches(it) }
            .filter { it.count(Char::isDigit) in 9..13 }
            .mapNotNull { normalize(it, defaultRegion) }
            .distinct()
            .toList()
}
