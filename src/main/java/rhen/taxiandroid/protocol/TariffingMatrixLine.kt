/*
 * One Serializable row linking a source and target polygon id to two BigDecimal costs and a
 * priority. Unknown JSON properties are ignored.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffingMatrixLine(
    val idx: Int,
    val idPolygonFrom: Int,
    val idPolygonTo: Int,
    val costOfArrival: BigDecimal,
    val costAdd: BigDecimal,
    val priority: Int
) : Serializable
