/*
 * Holds one weather reading, with each field null when unavailable.
 */
package com.pririvia.app

data class WeatherResult(
    val temperatureC: Double?,
    val description: String?,
    val location: String?
)
