/*
 * Holds a driver's index, name and password-needed flag, and reads or writes them as
 * MapDataWrapper entries suffixed with the list index, such as dr_idx0, dr_name0 and dr_psw0.
 */
package rhen.taxiandroid.protocol

data class DriverInfo (val idx: Int, val name: String, val isNeedPassword: Boolean){

    companion object {

        fun read(`in`: MapDataWrapper, i: Int): DriverInfo {
            val d_idx = `in`.getInt("dr_idx" + i, 0)
            val d_name = `in`.getString("dr_name" + i, "")
            val d_psw = `in`.getBool("dr_psw" + i, false)
            return DriverInfo(d_idx, d_name, d_psw)
        }

        fun write(out_: MapDataWrapper, j: Int, t: DriverInfo) {
            out_.putInt("dr_idx" + j, t.idx)
            out_.putString("dr_name" + j, t.name)
            out_.putBool("dr_psw" + j, t.isNeedPassword)
        }
    }
}
