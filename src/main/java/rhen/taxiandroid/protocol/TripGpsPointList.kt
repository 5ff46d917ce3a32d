/*
 * Wraps a mutable list of trip points so Jackson handles it as one object.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class TripGpsPointList(val pointList: MutableList<TripGpsPoint>) : Serializable
