package com.torvavel.reporter.net

import kotlinx.serialization.json.Json

/**
 * The [Json] used for the API. It ignores unknown keys so fields the client does not model do
 * not break decoding, leaves null values out when encoding, and coerces unusable input values
 * to the property defaults.
 */
val AppJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or unknown enum input for a property with a default takes that default instead of
    // failing.
    coerceInputValues = true
}
