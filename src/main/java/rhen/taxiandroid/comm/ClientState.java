/*
 * Merges two sources of the client state: the server's pushes through apply, and the driver's
 * steps through setOrderSubState and set. The per-order substate and the order it belongs to live
 * in orderSubState and subStateOrderIdx. Both are written to the SharedPreferences given in
 * attach, and they feed subState only while state is ORDER. setOrder passes each new order to the
 * listeners, synchronously on the caller's thread.
 */
package rhen.taxiandroid.comm;

import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.ShiftPeriod;

/**
 * The client state the server last pushed (PacketClientStateChangedRequest), with the substate
 * and order kept locally; order updates go to the listeners.
 */
public class ClientState {
    private volatile int state = PacketClientStateChangedRequest.CLIENT_STATE_UNKNOWN;
    private volatile int subState = 0;
    private volatile int orderSubState = 0;
    /**
     * MIN_VALUE marks that no order is stored, so the first ORDER push counts as a new order and
     * starts at CONFIRM.
     */
    private volatile int subStateOrderIdx = Integer.MIN_VALUE;
    /**
     * Starts as the null order record rather than null, so getOrder().getIdx() can always be read.
     */
    private volatile OrderRecord order = OrderRecord.Companion.getNullOrderRecord();
    private volatile PacketClientStateChangedRequest packet;
    /**
     * Callers add and remove listeners through getListeners. Copy-on-write iteration in setOrder
     * runs over a snapshot, so a change made during a notification takes effect from the next one.
     */
    private final List<Function1<OrderRecord, Unit>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until attach; before that, keepSubState writes nothing.
     */
    private SharedPreferences store;

    /**
     * The order substate is kept across restarts, so a meter running before a restart is found
     * again when the same order comes back.
     */
    void attach(SharedPreferences store) {
        this.store = store;
        subStateOrderIdx = store.getInt("orderIdx", Integer.MIN_VALUE);
        orderSubState = store.getInt("orderSubState", 0);
    }

    private void keepSubState() {
        // Both keys go in one edit, so they are stored together; apply() writes it asynchronously.
        if (store != null) store.edit().putInt("orderIdx", subStateOrderIdx).putInt("orderSubState", orderSubState).apply();
    }

    /**
     * The server sends no substate: an order given in state ORDER starts at CONFIRM, and while
     * the pushes name the same order it keeps the substate the driver's own steps set (arrived,
     * meter started, meter stopped). Other states read substate 0.
     */
    void apply(PacketClientStateChangedRequest p) {
        packet = p;
        state = p.getState();
        if (p.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
            // Example: with order 57 stored at INPLACE, a push for 57 keeps INPLACE, while a push
            // for 58 stores 58 with CONFIRM.
            if (p.getOrderRecord().getIdx() != subStateOrderIdx) {
                subStateOrderIdx = p.getOrderRecord().getIdx();
                orderSubState = PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM;
                keepSubState();
            }
            subState = orderSubState;
        } else {
            // orderSubState and subStateOrderIdx are left alone here, so an order that returns to
            // ORDER finds its substate again.
            subState = 0;
        }
        // The listeners run on the caller's thread, which for apply is Session's reading thread.
        setOrder(p.getOrderRecord());
    }

    /**
     * A step of the driver on the current order (arrived, meter started or stopped).
     */
    void setOrderSubState(int subState) {
        orderSubState = subState;
        keepSubState();
        // The substate is stored even outside ORDER, but getSubState shows it only in ORDER.
        if (state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) this.subState = subState;
    }

    void set(int state, int subState) {
        this.state = state;
        this.subState = subState;
        if (state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
            // Ties the substate to the order set last, through apply or setOrder.
            subStateOrderIdx = order.getIdx();
            orderSubState = subState;
            keepSubState();
        }
    }

    public int getState() { return state; }

    public int getSubState() { return subState; }

    public OrderRecord getOrder() { return order; }

    public void setOrder(OrderRecord order) {
        this.order = order;
        for (Function1<OrderRecord, Unit> l : listeners) l.invoke(order);
    }

    /**
     * Before the first push, these getters return "", 0, null or false.
     */
    public String getStateMessage() { return packet == null ? "" : packet.getMessage(); }

    public String getButtonText() { return packet == null ? "" : packet.getPhotoDelayNote(); }

    public int getPhotoOsmotrCount() { return packet == null ? 0 : packet.getStatePhotoOsmotr(); }

    public boolean hasConfirmedOrder() { return packet != null && packet.isHasNotCompleteOrder(); }

    public ShiftPeriod currentShiftPeriod() { return packet == null ? null : packet.getShiftPeriod(); }

    public double dynKoef() { return packet == null ? 0.0 : packet.getDynKoef(); }

    public int dynKoefTrend() { return packet == null ? 0 : packet.getGradeDynKoef(); }

    public List<Function1<OrderRecord, Unit>> getListeners() { return listeners; }
}
