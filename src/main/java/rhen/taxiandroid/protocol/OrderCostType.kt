/*
 * Three cost kinds; only APPROXIMATE has a non-empty sign.
 */
package rhen.taxiandroid.protocol

/**
 * How the order cost was fixed; travels by name. The sign goes in front of an approximate cost.
 */
enum class OrderCostType(val sign: String) {
    UNKNOWN(""),
    FIXED(""),
    APPROXIMATE("~")
}
