package ru.taltevo.izidostup

// Extracts the invite code from whatever the user pasted into the registration field:
//   full https link  https://panel.example/mobile-register?invite=AbCdEf123456
//   bare code        AbCdEf123456
// Returns "" when nothing usable is found.
object Invite {
    /**
     * Stops at the first character outside [A-Za-z0-9_-], so "invite=Ab12&x=1" gives "Ab12".
     */
    private val fromLink = Regex("""invite=([A-Za-z0-9_-]+)""")

    fun extractCode(value: String): String {
        val trimmed = value.trim()
        val match = fromLink.find(trimmed)
        if (match != null) return match.groupValues[1]
        // No invite= parameter: accept a bare code, but not an arbitrary URL.
        if ("://" in trimmed || "/" in trimmed) return ""
        return trimmed
    }
}
