/*
 * Carries three nullable sound strings for the taxometer as a serializable, JSON-mapped value that
 * ignores unknown properties.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrSounds(
        val welcome: String?,
        val beforeTripCost:String?,
        val afterTripCost:String?
) : java.io.Serializable
