/*
 * Holds a named map point with its coordinates and accuracy, and converts lists of these records
 * to and from two forms. One form is a delimited string whose names pass through a caller-supplied
 * ICoder; the other is a set of index-suffixed MapDataWrapper entries. packToStr and parseFromStr
 * share one layout: name;lat;lon;accuracy records joined by ^.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class AddressRecord(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Int
    ) : Serializable {

    /**
     * Names go through encode before packing and through decode after splitting, so decode must
     * undo encode for names to survive a round trip.
     */
    interface ICoder {
        fun encode(input: String): String

        fun decode(input: String): String
    }

    companion object {

        /**
         * With an identity coder, the record ("A", 1.5, 2.0, 10) packs to "A;1.5;2.0;10". A ^ goes
         * only between records, so an empty list packs to an empty string.
         */
        fun packToStr(addressToList: List<AddressRecord>, coder: ICoder): String {
            val sbuf = StringBuilder()
            sbuf.append("")
            val it = addressToList.iterator()
            while (it.hasNext()) {
                val ar = it.next()
                val aname =  coder.encode(ar.name)
                sbuf.append(aname)
                sbuf.append(";")
                sbuf.append(ar.latitude)
                sbuf.append(";")
                sbuf.append(ar.longitude)
                sbuf.append(";")
                sbuf.append(ar.accuracy)
                if (it.hasNext()) {
                    sbuf.append("^")
                }
            }
            return sbuf.toString()
        }

        /**
         * A malformed record, or a failing decode, ends parsing and returns the records parsed so
         * far. A missing or non-numeric accuracy on its own falls back to 0.
         */
        fun parseFromStr(adrList: String, coder: ICoder): List<AddressRecord> {
            val result = ArrayList<AddressRecord>()
            try {
                val commaelements = PacketPrefsCommon.split(adrList,"^")
                for (comma in commaelements) {
                    val elements = PacketPrefsCommon.split(comma,";")
                    val aname = coder.decode(elements[0])
                    val lat = java.lang.Double.parseDouble(elements[1])
                    val lng = java.lang.Double.parseDouble(elements[2])
                    var acc = 0
                    try {
                        acc = Integer.parseInt(elements[3])
                    } catch (e: Exception) {

                    }

                    val ard = AddressRecord(aname, lat, lng, acc)
                    result.add(ard)
                }
            } catch (e: Exception) {

            }

            return result
        }

        /**
         * Keys carry the index as a suffix, so i = 3 reads name3, lat3, lon3 and accuracy3, the
         * same keys write uses. Absent keys give an empty name and zero values.
         */
        fun read(`in`: MapDataWrapper, i: Int): AddressRecord {

            val name = `in`.getString("name" + i, "")
            val latitude = `in`.getDouble("lat" + i, 0.0)
            val longitude = `in`.getDouble("lon" + i, 0.0)
            val accuracy = `in`.getInt("accuracy" + i, 0)
            return AddressRecord(name,latitude,longitude,accuracy)
        }

        fun write(out_: MapDataWrapper, i: Int, ar: AddressRecord) {
            out_.putString("name" + i, ar.name)
            out_.putDouble("lat" + i, ar.latitude)
            out_.putDouble("lon" + i, ar.longitude)
            out_.putInt("accuracy" + i, ar.accuracy)
        }
    }
}
