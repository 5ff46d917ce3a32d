/*
 * Flattens a list of orders into the universal key/value map: a count under countOrd, then each
 * record written with its list index.
 */
package rhen.taxiandroid.protocol

abstract class AbstractPacketListOrders(val orders: List<OrderRecord>) : AbstractPacketUniversal() {

    override fun toString(): String {
        return "AbstractPacketListOrders [orders=$orders]"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("countOrd", orders.size)
        for ((i, orr) in orders.withIndex()) {
            orr.write(out_, i)
        }
    }
}
