/*
 * Holds one order cost and its type, copied to and from a MapDataWrapper under index-suffixed keys
 * so several records can share one map.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal

data class OrderCostRecord(val cost: BigDecimal = BigDecimal.ZERO, val orderCostType: OrderCostType = OrderCostType.UNKNOWN) {

    companion object {
        fun read(content: MapDataWrapper, index: Int): OrderCostRecord {
            // Index 2 reads ordercost2 and ordercosttype2; a stored type name that matches no
            // OrderCostType constant makes valueOf throw IllegalArgumentException.
            return OrderCostRecord(content.getBigDecimal("ordercost" + index, BigDecimal.ZERO), OrderCostType.valueOf(content.getString("ordercosttype" + index, OrderCostType.UNKNOWN.name)))
        }

        fun write(content: MapDataWrapper, index: Int, or: OrderCostRecord) {
            content.putBigDecimal("ordercost" + index, or.cost)
            content.putString("ordercosttype" + index, or.orderCostType.name)
        }
    }

}
