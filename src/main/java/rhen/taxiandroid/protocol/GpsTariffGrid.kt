/*
 * Holds polygons and tariffing matrix lines; Jackson skips unknown JSON properties when reading.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class GpsTariffGrid(val polygonList: List<Polygon>, val tariffingMatrix: List<TariffingMatrixLine>):
    Serializable
