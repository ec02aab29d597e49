/*
 * Converts between the US state names shown in a spinner and their two-letter codes. The map keeps
 * insertion order, so getStates lists the hint first and then the names alphabetically.
 */
package com.garlenex.fourSecure.helpers

object StateHelper {
    private const val HINT = "State"

    private val STATES = linkedMapOf(
        "Alabama" to "AL", "Alaska" to "AK", "Arizona" to "AZ", "Arkansas" to "AR", "California" to "CA",
        "Colorado" to "CO", "Connecticut" to "CT", "Delaware" to "DE", "District of Columbia" to "DC",
        "Florida" to "FL", "Georgia" to "GA", "Hawaii" to "HI", "Idaho" to "ID", "Illinois" to "IL",
        "Indiana" to "IN", "Iowa" to "IA", "Kansas" to "KS", "Kentucky" to "KY", "Louisiana" to "LA",
        "Maine" to "ME", "Maryland" to "MD", "Massachusetts" to "MA", "Michigan" to "MI", "Minnesota" to "MN",
        "Mississippi" to "MS", "Missouri" to "MO", "Montana" to "MT", "Nebraska" to "NE", "Nevada" to "NV",
        "New Hampshire" to "NH", "New Jersey" to "NJ", "New Mexico" to "NM", "New York" to "NY",
        "North Carolina" to "NC", "North Dakota" to "ND", "Ohio" to "OH", "Oklahoma" to "OK", "Oregon" to "OR",
        "Pennsylvania" to "PA", "Rhode Island" to "RI", "South Carolina" to "SC", "South Dakota" to "SD",
        "Tennessee" to "TN", "Texas" to "TX", "Utah" to "UT", "Vermont" to "VT", "Virginia" to "VA",
        "Washington" to "WA", "West Virginia" to "WV", "Wisconsin" to "WI", "Wyoming" to "WY"
    )

    // Index 0 is the hint: nothing chosen
    fun getStates(): List<String> {
        return listOf(HINT) + STATES.keys
    }

    fun mapStateToShortForm(state: String): String {
        // A known name gives its code, so "Texas" becomes "TX". The hint gives an empty string,
        // and anything else, such as "Ontario", comes back unchanged.
        return STATES[state] ?: if (state == HINT) "" else state
    }

    fun mapShortFormToState(shortForm: String): String {
        // A code gives its name, so "DC" becomes "District of Columbia". A full name already in
        // the map is kept as it is. Anything else, including "", gives the hint, so the spinner
        // shows nothing chosen.
        return STATES.entries.firstOrNull { it.value == shortForm }?.key
                ?: if (STATES.containsKey(shortForm)) shortForm else HINT
    }
}
