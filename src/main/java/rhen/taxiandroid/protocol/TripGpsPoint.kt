package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * A route point of the trip (a pickup point), time in epoch ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TripGpsPoint(val lat: Double, val lon: Double, val time: Long) : Serializable
