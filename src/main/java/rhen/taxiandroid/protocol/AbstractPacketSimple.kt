package rhen.taxiandroid.protocol

/**
 * A packet whose body is raw DataOutput fields, written by the subclass's writeInternal and read
 * back in the same order by its of().
 */
abstract class AbstractPacketSimple : Packet()
