/*
 * Turns free text into search-ready form. fold lowercases, strips accents and turns every run of
 * non-alphanumeric characters into one space. terms passes a user query through fold, then splits,
 * truncates, deduplicates and caps the pieces. isTooShort judges such a term list by its combined
 * length.
 */
package com.melsazo.app.shared.epg.search

/** Tokenization, normalization and caps for programme search. */
object EpgSearchText {
    /**
     * This is the minimum total across all terms, not per term, so an empty list is never reported
     * too short.
     */
    const val MIN_QUERY_CHARS: Int = 2
    const val MAX_QUERY_CHARS: Int = 128
    const val MAX_TERMS: Int = 4
    const val MAX_TERM_CHARS: Int = 48
    const val INDEXED_SYNOPSIS_CHARS: Int = 600

    /** Lowercase, drop combining marks, fold common Latin accents, collapse other characters to one space. */
    fun fold(input: String?): String {
        if (input.isNullOrEmpty()) return ""
        val out = StringBuilder(input.length)
        // A separator run only sets this flag, and one space is written before the next kept
        // character once output exists. Example: " Café--Noir! " folds to "cafe noir".
        var pendingSpace = false
        input.forEach { original ->
            // Combining diacritical marks are skipped without acting as separators.
            if (original !in '\u0300'..'\u036F') {
                val char = base(Character.toLowerCase(original))
                if (Character.isLetterOrDigit(char)) {
                    if (pendingSpace && out.isNotEmpty()) out.append(' ')
                    out.append(char)
                    pendingSpace = false
                } else {
                    pendingSpace = true
                }
            }
        }
        return out.toString()
    }

    /** Bounded folded terms. No wildcards or fuzzy operators are allowed from user input. */
    fun terms(query: String?): List<String> {
        if (query.isNullOrBlank()) return emptyList()
        // The raw query is cut before folding, and folding never lengthens text, so the folded
        // form stays within 128 chars.
        val folded = fold(query.trim().take(MAX_QUERY_CHARS))
        // Terms are cut to 48 chars before distinct, so duplicates are judged on their truncated
        // form, and MAX_TERMS keeps the first four in query order. Example: "news NEWS sport"
        // gives [news, sport].
        return folded.split(' ')
            .filter { it.isNotEmpty() }
            .map { it.take(MAX_TERM_CHARS) }
            .distinct()
            .take(MAX_TERMS)
    }

    /**
     * Example: ["a"] is too short (1 < 2), but ["a", "b"] is not.
     */
    fun isTooShort(terms: List<String>): Boolean =
        terms.isNotEmpty() && terms.sumOf { it.length } < MIN_QUERY_CHARS

    // Maps accented lowercase Latin letters to their base letter; locale-independent.
    private fun base(c: Char): Char = when (c) {
        in '\u00E0'..'\u00E5' -> 'a'
        '\u00E7' -> 'c'
        in '\u00E8'..'\u00EB' -> 'e'
        in '\u00EC'..'\u00EF' -> 'i'
        '\u00F1' -> 'n'
        in '\u00F2'..'\u00F6', '\u00F8' -> 'o'
        in '\u00F9'..'\u00FC' -> 'u'
        '\u00FD', '\u00FF', '\u0177' -> 'y'
        '\u0101', '\u0103', '\u0105' -> 'a'
        '\u0107', '\u0109', '\u010B', '\u010D' -> 'c'
        '\u010F', '\u0111' -> 'd'
        '\u0113', '\u0115', '\u0117', '\u0119', '\u011B' -> 'e'
        '\u011D', '\u011F', '\u0121', '\u0123' -> 'g'
        '\u0125', '\u0127' -> 'h'
        '\u0129', '\u012B', '\u012D', '\u012F', '\u0131' -> 'i'
        '\u0135' -> 'j'
        '\u0137' -> 'k'
        '\u013A', '\u013C', '\u013E', '\u0142' -> 'l'
        '\u0144', '\u0146', '\u0148' -> 'n'
        '\u014D', '\u014F', '\u0151' -> 'o'
        '\u0155', '\u0157', '\u0159' -> 'r'
        '\u015B', '\u015D', '\u015F', '\u0161' -> 's'
        '\u0163', '\u0165', '\u0167' -> 't'
        '\u0169', '\u016B', '\u016D', '\u016F', '\u0171', '\u0173' -> 'u'
        '\u0175' -> 'w'
        '\u017A', '\u017C', '\u017E' -> 'z'
        else -> c
    }
}
