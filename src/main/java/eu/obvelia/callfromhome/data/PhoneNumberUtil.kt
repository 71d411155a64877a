package eu.obvelia.callfromhome.data

object PhoneNumberUtil {

    // Allowed characters: digits, +, spaces, hyphens, parentheses
    private val allowedChars = Regex("[\\d+ \\-()]+")

    // Normalize: strip everything except digits and the leading +
    // Returns null if the input does not look like a phone number.
    fun normalize(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        if (!allowedChars.matches(trimmed)) return null

        // Only a leading plus is kept; plus signs elsewhere are dropped with the other symbols.
        val hasPlus = trimmed.startsWith("+")
        val digitsOnly = trimmed.filter { it.isDigit() }

        if (digitsOnly.isEmpty()) return null

        // Example: "+31 (0)20-123" becomes "+31020123".
        return if (hasPlus) "+$digitsOnly" else digitsOnly
    }
}
