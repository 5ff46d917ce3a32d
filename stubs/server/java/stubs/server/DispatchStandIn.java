/*
 * A stand-in for the dispatch server the app's Session talks to over TCP, which can't be had here.
 * Test and start-runner code only, never part of the app. It reads and writes the app's own packet
 * classes through PacketFabric and answers each request from the state it loaded from its data file
 * (stubs/server/data/dispatch/dispatch.json; changes stay in memory):
 *   settings    the server settings (PacketPrefsCommon), with the tariffs and districts
 *   vehicles, drivers  the crew lists; a driver with a pin needs it on the crew choice
 *   crews       the logins: callsign, password, the vehicles and drivers to choose from (one of
 *               each and no pin: no choice), the client state with its message, the order
 *   stands      the stands with the crews checked in
 *   orders      wire keys of OrderRecord (idx, from, to, ordercost...) and the stand-in's own:
 *               status free|offered|taken|arrived|meter|stopped|reserved|done|cancelled,
 *               callsign (the crew), stand, tariff (idx), predvarInMinutes, fiscalError (the
 *               receipt fails until it is made again)
 *   messages    the message history (callsign, title, body, senderType)
 * The caller (a test, the start command) can push an order offer, a message or a state, drop a
 * connection, and read what the drivers sent (messages, client events, any packet).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse;
import rhen.taxiandroid.protocol.DriverInfo;
import rhen.taxiandroid.protocol.District;
import rhen.taxiandroid.protocol.FreeNearstOrderDistanceRecord;
import rhen.taxiandroid.protocol.MapDataWrapper;
import rhen.taxiandroid.protocol.MessageRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.Packet;
import rhen.taxiandroid.protocol.PacketCancelOrderRequest;
import rhen.taxiandroid.protocol.PacketChangeFlagForAuto;
import rhen.taxiandroid.protocol.PacketClientEventRequest;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoRequest;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.PacketCreateSessionRequest;
import rhen.taxiandroid.protocol.PacketCreateSessionResponse;
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanRequest;
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanResponse;
import rhen.taxiandroid.protocol.PacketFCMTokenRequest;
import rhen.taxiandroid.protocol.PacketFabric;
import rhen.taxiandroid.protocol.PacketFinishOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest;
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse;
import rhen.taxiandroid.protocol.PacketLateRequest;
import rhen.taxiandroid.protocol.PacketListFreeOrdersRequest;
import rhen.taxiandroid.protocol.PacketListFreeOrdersResponse;
import rhen.taxiandroid.protocol.PacketListHistoryMessageRequest;
import rhen.taxiandroid.protocol.PacketListHistoryMessageResponse;
import rhen.taxiandroid.protocol.PacketListHistoryOrderRequest;
import rhen.taxiandroid.protocol.PacketListHistoryOrderResponse;
import rhen.taxiandroid.protocol.PacketListReservationOrderRequest;
import rhen.taxiandroid.protocol.PacketListReservationOrderResponse;
import rhen.taxiandroid.protocol.PacketLoginRequest;
import rhen.taxiandroid.protocol.PacketLoginResponse;
import rhen.taxiandroid.protocol.PacketMessageToClient;
import rhen.taxiandroid.protocol.PacketMessageToServer;
import rhen.taxiandroid.protocol.PacketPhotoPartRequest;
import rhen.taxiandroid.protocol.PacketPredlagRequest;
import rhen.taxiandroid.protocol.PacketPredlagResponse;
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc;
import rhen.taxiandroid.protocol.PacketPrefsCommon;
import rhen.taxiandroid.protocol.PacketRatingRequest;
import rhen.taxiandroid.protocol.PacketReservOrderRequest;
import rhen.taxiandroid.protocol.PacketStoyanActionRequest;
import rhen.taxiandroid.protocol.PacketStoyanFullRequest;
import rhen.taxiandroid.protocol.PacketStoyanFullResponse;
import rhen.taxiandroid.protocol.PacketTakeDelayPhotoosmotrRequest;
import rhen.taxiandroid.protocol.PacketTakeFreeOrderRequest;
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.protocol.PhotoRecord;
import rhen.taxiandroid.protocol.StoyanRecord;
import rhen.taxiandroid.protocol.VehicleInfo;
import rhen.taxiandroid.protocol.tariff.TaxometrTariff;

public class DispatchStandIn {
    public static final int DEFAULT_PORT = 2008;

    /** A message a driver sent: to is a callsign, -1 the dispatcher, -2 the alarm */
    public static class DriverMessage {
        public final int callsign, to;
        public final String text;

        DriverMessage(int callsign, int to, String text) {
            this.callsign = callsign;
            this.to = to;
            this.text = text;
        }
    }

    private static final int ORDER = PacketClientStateChangedRequest.CLIENT_STATE_ORDER;

    private final int port;
    private final File dataFile;
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new KotlinModule.Builder().build());
    private ObjectNode data;
    private ServerSocket server;
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Connection> online = new ConcurrentHashMap<>();
    private final List<DriverMessage> driverMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> clientEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<Packet> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> fiscalChecks = ConcurrentHashMap.newKeySet();
    private final Map<Integer, List<byte[]>> photos = new ConcurrentHashMap<>();

    /** port 0 takes a free port (see getPort after start) */
    public DispatchStandIn(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        new DispatchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                new File(args.length > 1 ? args[1] : "stubs/server/data/dispatch/dispatch.json")).start();
    }

    public synchronized DispatchStandIn start() throws IOException {
        data = (ObjectNode) mapper.readTree(dataFile);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "dispatch-accept");
        return this;
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        List<Connection> all;
        synchronized (connections) {
            all = new ArrayList<>(connections);
        }
        for (Connection c : all) c.close();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Connection c = new Connection(server.accept());
                connections.add(c);
                daemon(c::loop, "dispatch-conn");
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    // ---- what a test or the start command may ask ----

    /** Offers the order to the crew (PacketPredlagRequest) for timeoutSec seconds */
    public synchronized void pushOffer(int callsign, int orderIdx, int timeoutSec) {
        ObjectNode o = order(orderIdx);
        o.put("status", "offered").put("callsign", callsign);
        send(callsign, new PacketPredlagRequest(orderRecord(o), timeoutSec));
    }

    /** Sends a message to the crew (PacketMessageToClient) and keeps it in its message history */
    public synchronized void pushMessage(int callsign, String caption, String text) {
        ArrayNode messages = data.withArray("messages");
        messages.addObject().put("idx", messages.size() + 1).put("callsign", callsign).put("title", caption)
                .put("body", text).put("senderType", MessageRecord.Companion.getTYPE_SENDER_DISPATHER());
        send(callsign, new PacketMessageToClient(PacketMessageToClient.MESSAGE_INFO, text, caption));
    }

    /**
     * Sets the crew's client state, its message and the order it names (0 keeps the crew's order),
     * and pushes it (PacketClientStateChangedRequest).
     */
    public synchronized void pushState(int callsign, int state, String message, int orderIdx) {
        ObjectNode crew = crew(callsign);
        crew.put("state", state).put("message", message);
        if (orderIdx != 0) crew.put(askState(state) ? "askOrder" : "order", orderIdx);
        sendState(callsign);
    }

    /** Drops the crew's connection, as a lost network would */
    public void disconnect(int callsign) {
        Connection c = online.get(callsign);
        if (c != null) c.close();
    }

    public List<DriverMessage> getDriverMessages() { return new ArrayList<>(driverMessages); }

    /** "callsign event orderid" of each client event, in order */
    public List<String> getClientEvents() { return new ArrayList<>(clientEvents); }

    /** What the drivers sent of this class, in order */
    public <T extends Packet> List<T> getReceived(Class<T> type) {
        List<T> list = new ArrayList<>();
        synchronized (received) {
            for (Packet p : received) if (type.isInstance(p)) list.add(type.cast(p));
        }
        return list;
    }

    public boolean isOnline(int callsign) { return online.containsKey(callsign); }

    /** The crew's or order's current record of the data, e.g. crew(101).get("state") */
    public synchronized ObjectNode crew(int callsign) { return find("crews", "callsign", callsign); }

    public synchronized ObjectNode order(int idx) { return find("orders", "idx", idx); }

    public synchronized ObjectNode stand(int idx) { return find("stands", "idx", idx); }

    /** The settings node, e.g. to change a server setting before login */
    public synchronized ObjectNode getSettings() { return (ObjectNode) settings(); }

    /** The photos of the crew's last complete photo inspection upload, or null */
    public List<byte[]> getReceivedPhotos(int callsign) { return photos.get(callsign); }

    // ---- one connection ----

    private class Connection {
        final Socket socket;
        DataOutputStream out;
        int callsign;
        String sessionKey;
        List<Integer> photoSizes = new ArrayList<>();
        final Map<Integer, TreeMap<Integer, byte[]>> photoParts = new HashMap<>();

        Connection(Socket socket) { this.socket = socket; }

        void loop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (true) {
                    Packet p = PacketFabric.INSTANCE.read(in);
                    received.add(p);
                    synchronized (DispatchStandIn.this) {
                        answer(this, p);
                    }
                }
            } catch (IOException e) {
                // dropped by the app or by stop()
            } finally {
                close();
            }
        }

        synchronized void send(Packet p) {
            try {
                p.writeToStream(out);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            online.remove(callsign, this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- answers ----

    private void answer(Connection c, Packet p) {
        if (p instanceof PacketCreateSessionRequest) {
            createSession(c, (PacketCreateSessionRequest) p);
            return;
        }
        if (p instanceof PacketLoginRequest) {
            login(c, (PacketLoginRequest) p);
            return;
        }
        if (c.callsign == 0 || online.get(c.callsign) != c) return;
        int me = c.callsign;
        ObjectNode crew = crew(me);
        if (p instanceof PacketClientEventRequest) {
            PacketClientEventRequest e = (PacketClientEventRequest) p;
            clientEvents.add(me + " " + e.getEvent() + " " + e.getOrderid());
            clientEvent(crew, e.getEvent(), e.getOrderid());
        } else if (p instanceof PacketMessageToServer) {
            PacketMessageToServer m = (PacketMessageToServer) p;
            driverMessages.add(new DriverMessage(me, m.getPozivnoy(), m.getMessage()));
            ArrayNode messages = data.withArray("messages");
            messages.addObject().put("idx", messages.size() + 1).put("callsign", me).put("title", "Позывной " + me)
                    .put("body", m.getMessage()).put("senderType", MessageRecord.Companion.getTYPE_SENDER_DRIVER());
        } else if (p instanceof PacketStoyanFullRequest) {
            c.send(stands(me));
        } else if (p instanceof PacketStoyanActionRequest) {
            standAction(crew, (PacketStoyanActionRequest) p);
            c.send(stands(me));
        } else if (p instanceof PacketEkipListOnStoyanRequest) {
            List<Integer> crews = new ArrayList<>();
            for (JsonNode n : find("stands", "idx", ((PacketEkipListOnStoyanRequest) p).getStoyanIdx()).withArray("crews")) crews.add(n.asInt());
            c.send(new PacketEkipListOnStoyanResponse(crews));
        } else if (p instanceof PacketListFreeOrdersRequest) {
            int stand = ((PacketListFreeOrdersRequest) p).getStoyanIdx();
            List<OrderRecord> list = new ArrayList<>();
            for (ObjectNode o : freeOrders(false)) if (stand == -1 || o.path("stand").asInt() == stand) list.add(orderRecord(o));
            c.send(new PacketListFreeOrdersResponse(list));
        } else if (p instanceof PacketListReservationOrderRequest) {
            List<OrderRecord> list = new ArrayList<>();
            for (JsonNode o : data.withArray("orders")) {
                if (o.path("predvar").asBoolean() && (status(o, "free") || status(o, "reserved") && o.path("callsign").asInt() == me))
                    list.add(orderRecord((ObjectNode) o));
            }
            c.send(new PacketListReservationOrderResponse(list));
        } else if (p instanceof PacketListHistoryOrderRequest) {
            List<OrderRecord> list = new ArrayList<>();
            for (JsonNode o : data.withArray("orders")) {
                if (o.path("callsign").asInt() == me && (status(o, "done") || status(o, "cancelled"))) list.add(orderRecord((ObjectNode) o));
            }
            c.send(new PacketListHistoryOrderResponse(list));
        } else if (p instanceof PacketListHistoryMessageRequest) {
            List<MessageRecord> list = new ArrayList<>();
            for (JsonNode m : data.withArray("messages")) {
                if (m.path("callsign").asInt() != me) continue;
                Date date = new Date(m.path("date").asLong(System.currentTimeMillis()));
                list.add(new MessageRecord(m.path("idx").asInt(), date.toString(), m.path("title").asText(), m.path("body").asText(),
                        date, m.path("senderType").asInt(MessageRecord.Companion.getTYPE_SENDER_DISPATHER())));
            }
            c.send(new PacketListHistoryMessageResponse(list));
        } else if (p instanceof PacketTakeFreeOrderRequest) {
            ObjectNode o = order(((PacketTakeFreeOrderRequest) p).getOrderId());
            boolean free = o != null && status(o, "free") && !o.path("predvar").asBoolean() && crew.path("order").asInt() == 0;
            c.send(new AbstractPacketSimpleResponse(free, free ? "" : "Заказ уже взят"));
            if (free) {
                takeOrder(crew, o, ((PacketTakeFreeOrderRequest) p).getMinutes());
                sendState(me);
            }
        } else if (p instanceof PacketReservOrderRequest) {
            PacketReservOrderRequest r = (PacketReservOrderRequest) p;
            ObjectNode o = order(r.getOrderId());
            boolean ok = o != null && o.path("predvar").asBoolean() && (r.isTake() ? status(o, "free")
                    : status(o, "reserved") && o.path("callsign").asInt() == me);
            c.send(new AbstractPacketSimpleResponse(ok, ok ? "" : r.isTake() ? "Заказ уже взят" : "Заказ не за вами"));
            if (ok && r.isTake()) o.put("status", "reserved").put("callsign", me).put("takenreserve", true);
            if (ok && !r.isTake()) free(o);
        } else if (p instanceof PacketPredlagResponse) {
            PacketPredlagResponse r = (PacketPredlagResponse) p;
            ObjectNode o = order(r.getOrderId());
            boolean ok = o != null && status(o, "offered") && o.path("callsign").asInt() == me;
            c.send(new PacketPredlagResponseAcc(ok, ok ? "" : "Заказ уже снят"));
            if (!ok) return;
            if (!r.isAccepted()) free(o);
            else if (o.path("predvar").asBoolean()) o.put("status", "reserved").put("takenreserve", true);
            else {
                takeOrder(crew, o, r.getMinutes());
                sendState(me);
            }
        } else if (p instanceof PacketCancelOrderRequest) {
            ObjectNode o = order(((PacketCancelOrderRequest) p).getOrderId());
            if (o != null) free(o);
            crew.put("order", 0).put("state", PacketClientStateChangedRequest.CLIENT_STATE_OK);
            sendState(me);
        } else if (p instanceof PacketLateRequest) {
            ObjectNode o = order(((PacketLateRequest) p).getOrderId());
            if (o != null) o.put("late", true);
        } else if (p instanceof PacketRatingRequest) {
            ObjectNode o = order(((PacketRatingRequest) p).getOrderId());
            if (o != null) o.put("driverRating", ((PacketRatingRequest) p).getRating());
        } else if (p instanceof PacketClientStateAddInfoRequest) {
            addInfo(c, crew, ((PacketClientStateAddInfoRequest) p).getType());
        } else if (p instanceof PacketTakeDelayPhotoosmotrRequest) {
            boolean ok = state(crew) == PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO;
            c.send(new AbstractPacketSimpleResponse(ok, ok ? "" : "Осмотр не требуется"));
            if (ok && ((PacketTakeDelayPhotoosmotrRequest) p).isFlagvalue()) {
                settle(crew);
                sendState(me);
            }
        } else if (p instanceof PacketFirstOsmotrRequest) {
            c.photoSizes = ((PacketFirstOsmotrRequest) p).getLenPhotoList();
            c.photoParts.clear();
            c.send(new AbstractPacketSimpleResponse(true, ""));
        } else if (p instanceof PacketPhotoPartRequest) {
            PacketPhotoPartRequest part = (PacketPhotoPartRequest) p;
            c.photoParts.computeIfAbsent(part.getPhotoIdx(), k -> new TreeMap<>()).put(part.getPartIdx(), part.getData());
        } else if (p instanceof PacketFinishOsmotrRequest) {
            List<byte[]> joined = joinPhotos(c);
            int total = 0;
            boolean ok = joined != null;
            for (int i = 0; ok && i < joined.size(); i++) total += joined.get(i).length;
            ok = ok && total == ((PacketFinishOsmotrRequest) p).getLenPhoto();
            if (ok) photos.put(me, joined);
            c.send(new AbstractPacketSimpleResponse(ok, ok ? "" : "Фотографии получены не полностью"));
            if (ok && state(crew) == PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO) {
                crew.put("state", PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO_CONFIRM).put("message", "Фотографии на проверке");
                sendState(me);
            }
        } else if (p instanceof PacketTripFinishedInfoRequest) {
            ObjectNode o = order(((PacketTripFinishedInfoRequest) p).getOrderId());
            if (o != null) o.put("tripCost", ((PacketTripFinishedInfoRequest) p).getCost());
            c.send(new AbstractPacketSimpleResponse(true, ""));
        } else if (p instanceof PacketFiscalCheckRequest) {
            c.send(new PacketFiscalCheckResponse(fiscalCheck(crew, (PacketFiscalCheckRequest) p)));
        } else if (p instanceof PacketChangeFlagForAuto) {
            PacketChangeFlagForAuto f = (PacketChangeFlagForAuto) p;
            crew.put(f.getFlagtype() == PacketChangeFlagForAuto.FLAGTYPE_MEETORDER ? "meetOrderForAuto" : "predvarOrderForAuto", f.isFlagvalue());
        } else if (p instanceof PacketFCMTokenRequest) {
            crew.put("fcmToken", ((PacketFCMTokenRequest) p).getToken());
        }
        // GPS points, app log events and terminal states need no answer
    }

    /**
     * The receipt of a trip is made while the first check of its uuid runs; an order with a
     * fiscalError fails until the app asks to make the receipt again.
     */
    private PacketFiscalCheckResponse.FiscalCheckResult fiscalCheck(ObjectNode crew, PacketFiscalCheckRequest f) {
        ObjectNode o = order(crew.path("order").asInt());
        String error = o != null ? o.path("fiscalError").asText() : "";
        if (!error.isEmpty() && !f.isRecreate()) return new PacketFiscalCheckResponse.FiscalCheckResult.Error(error);
        if (fiscalChecks.add(f.getUuid()) && !f.isRecreate()) return PacketFiscalCheckResponse.FiscalCheckResult.InProgress.INSTANCE;
        return new PacketFiscalCheckResponse.FiscalCheckResult.Success(settings().path("limetaxiPath").asText() + "/autocabinet/check?uuid=" + f.getUuid());
    }

    /** Each announced photo from its parts in part order; null when one's length differs */
    private static List<byte[]> joinPhotos(Connection c) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < c.photoSizes.size(); i++) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (byte[] part : c.photoParts.getOrDefault(i, new TreeMap<>()).values()) b.write(part, 0, part.length);
            if (b.size() != c.photoSizes.get(i)) return null;
            list.add(b.toByteArray());
        }
        return list;
    }

    private void createSession(Connection c, PacketCreateSessionRequest r) {
        ObjectNode crew = crew(r.getPozyvnoi());
        if (crew == null || !crew.path("password").asText().equals(r.getPassword())) {
            c.send(new PacketCreateSessionResponse(PacketCreateSessionResponse.RETCODE_WRONG_POZ_PSW, "",
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            return;
        }
        List<VehicleInfo> vehicles = new ArrayList<>();
        for (JsonNode i : crew.withArray("vehicles")) {
            vehicles.add(new VehicleInfo(i.asInt(), find("vehicles", "idx", i.asInt()).path("name").asText()));
        }
        List<DriverInfo> drivers = new ArrayList<>();
        for (JsonNode i : crew.withArray("drivers")) {
            ObjectNode d = find("drivers", "idx", i.asInt());
            drivers.add(new DriverInfo(i.asInt(), d.path("name").asText(), !d.path("pin").asText().isEmpty()));
        }
        int vehicle = r.getVehicleid(), driver = r.getDriverid();
        if (vehicle == -1 && vehicles.size() == 1) vehicle = vehicles.get(0).getIdx();
        if (driver == -1 && drivers.size() == 1 && !drivers.get(0).isNeedPassword()) driver = drivers.get(0).getIdx();
        int code;
        if (!contains(crew.withArray("vehicles"), vehicle) || !contains(crew.withArray("drivers"), driver)) {
            code = PacketCreateSessionResponse.RETCODE_NEED_AUTH;
        } else if (!find("drivers", "idx", driver).path("pin").asText().equals(r.getPincode())) {
            code = PacketCreateSessionResponse.RETCODE_WRONG_PINCODE;
        } else {
            code = PacketCreateSessionResponse.RETCODE_OK;
            c.sessionKey = UUID.randomUUID().toString();
            c.callsign = r.getPozyvnoi();
            crew.put("vehicle", vehicle).put("driver", driver);
        }
        List<String> tracked = new ArrayList<>();
        for (JsonNode n : settings().withArray("trackedApps")) tracked.add(n.asText());
        c.send(new PacketCreateSessionResponse(code, code == PacketCreateSessionResponse.RETCODE_OK ? c.sessionKey : "",
                vehicles, drivers, tracked));
    }

    private void login(Connection c, PacketLoginRequest r) {
        if (c.sessionKey == null || !c.sessionKey.equals(r.getSessionkey()) || c.callsign != r.getPozivnoy()) {
            c.send(new PacketLoginResponse(false, false, "Сессия не создана"));
            return;
        }
        Connection old = online.put(c.callsign, c);
        if (old != null && old != c) old.close();
        ObjectNode crew = crew(c.callsign);
        if (r.isNeedOpenSmena() && state(crew) == PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA) settle(crew);
        c.send(new PacketLoginResponse(state(crew) == PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA, true, ""));
        c.send(prefs());
        c.send(clientState(crew));
    }

    /**
     * The order steps name the order: its status follows; a finished, cancelled or settled
     * reservation leaves the crew free (or back on its running order). The state goes back.
     */
    private void clientEvent(ObjectNode crew, String event, int orderIdx) {
        ObjectNode o = order(orderIdx);
        switch (event) {
            case PacketClientEventRequest.EVENT_ARRIVED:
                if (o != null) o.put("status", "arrived");
                break;
            case PacketClientEventRequest.EVENT_TAXSTART:
            case PacketClientEventRequest.EVENT_TAXSTARTWAIT:
                if (o != null) o.put("status", "meter");
                break;
            case PacketClientEventRequest.EVENT_TAXSTOP:
                if (o != null) o.put("status", "stopped");
                break;
            case PacketClientEventRequest.DO_ORDERCONFIRMDELIVERED:
            case PacketClientEventRequest.DO_ORDERCANCEL:
                if (o != null) o.put("status", event.equals(PacketClientEventRequest.DO_ORDERCANCEL) ? "cancelled" : "done");
                crew.put("order", 0);
                settle(crew);
                break;
            case PacketClientEventRequest.DO_PREDVARSUCCESS:
                o = order(crew.path("askOrder").asInt());
                crew.put("askOrder", 0);
                if (o != null) takeOrder(crew, o, 0);
                break;
            case PacketClientEventRequest.DO_PREDVARCANCEL:
            case PacketClientEventRequest.DO_PREDVARCANCELTAX:
            case PacketClientEventRequest.DO_PREDVARSUCCESSTAX:
                o = order(crew.path("askOrder").asInt());
                crew.put("askOrder", 0);
                if (o != null && !event.equals(PacketClientEventRequest.DO_PREDVARSUCCESSTAX)) free(o);
                settle(crew);
                break;
            case PacketClientEventRequest.DO_EXIT:
                leaveStands(crew.path("callsign").asInt());
                return;
            default:
                break;
        }
        sendState(crew.path("callsign").asInt());
    }

    private void standAction(ObjectNode crew, PacketStoyanActionRequest a) {
        int me = crew.path("callsign").asInt();
        switch (a.getAction()) {
            case PacketStoyanActionRequest.ACTION_CHECK_IN:
                leaveStands(me);
                find("stands", "idx", a.getStoyanIdx()).withArray("crews").add(me);
                break;
            case PacketStoyanActionRequest.ACTION_CHECK_OUT:
                leaveStands(me);
                break;
            case PacketStoyanActionRequest.ACTION_FINISH_SET:
                if (crew.withArray("finish").size() < settings().path("maxFinishRayonCnt").asInt(1)) crew.withArray("finish").add(a.getStoyanIdx());
                break;
            case PacketStoyanActionRequest.ACTION_FINISH_CLEAR:
                remove(crew.withArray("finish"), a.getStoyanIdx());
                break;
            default:
                break;
        }
    }

    private void addInfo(Connection c, ObjectNode crew, int type) {
        if (type == PacketClientStateAddInfoRequest.TYPE_PHOTOOSMOTR) {
            List<PhotoRecord> hints = new ArrayList<>();
            for (JsonNode h : settings().withArray("photoHints")) hints.add(new PhotoRecord(h.asText(), null, ""));
            c.send(new PacketClientStateAddInfoPhotoOsmotrResponse(hints, true, ""));
        } else if (type == PacketClientStateAddInfoRequest.TYPE_CREDIT) {
            c.send(new AbstractPacketSimpleResponse(true, settings().path("creditInfo").asText()));
        } else {
            boolean ok = state(crew) == PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_FINANCE && !crew.path("creditTaken").asBoolean();
            c.send(new AbstractPacketSimpleResponse(ok, ok ? "Обещанный платёж подключён" : "Обещанный платёж недоступен"));
            if (ok) {
                crew.put("creditTaken", true);
                settle(crew);
                sendState(crew.path("callsign").asInt());
            }
        }
    }

    // ---- state ----

    private void takeOrder(ObjectNode crew, ObjectNode o, int minutes) {
        leaveStands(crew.path("callsign").asInt());
        o.put("status", "taken").put("callsign", crew.path("callsign").asInt()).put("minutes", minutes);
        crew.put("order", o.path("idx").asInt()).put("state", ORDER).put("message", "");
    }

    private void free(ObjectNode o) {
        o.put("status", "free").put("callsign", 0).put("takenreserve", false);
    }

    /** A crew without a block is on its order, else free */
    private void settle(ObjectNode crew) {
        crew.put("state", crew.path("order").asInt() != 0 ? ORDER : PacketClientStateChangedRequest.CLIENT_STATE_OK).put("message", "");
    }

    private static int state(JsonNode crew) { return crew.path("state").asInt(); }

    private static boolean askState(int state) {
        return state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK
                || state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX;
    }

    private void leaveStands(int callsign) {
        for (JsonNode s : data.withArray("stands")) remove((ArrayNode) s.withArray("crews"), callsign);
    }

    private void sendState(int callsign) { send(callsign, clientState(crew(callsign))); }

    private void send(int callsign, Packet p) {
        Connection c = online.get(callsign);
        if (c != null) c.send(p);
    }

    private PacketClientStateChangedRequest clientState(ObjectNode crew) {
        int state = state(crew);
        ObjectNode o = order(crew.path(askState(state) ? "askOrder" : "order").asInt());
        return new PacketClientStateChangedRequest(state, crew.path("photoOsmotr").asInt(), crew.path("message").asText(),
                crew.path("order").asInt() != 0, crew.path("dynKoef").asDouble(1.0), 0, crew.path("photoDelayNote").asText(),
                o != null ? orderRecord(o) : OrderRecord.Companion.getNullOrderRecord(), null);
    }

    private PacketStoyanFullResponse stands(int me) {
        ObjectNode crew = crew(me);
        List<StoyanRecord> stands = new ArrayList<>();
        int current = 0, position = 0;
        for (JsonNode s : data.withArray("stands")) {
            int idx = s.path("idx").asInt(), orders = 0;
            for (ObjectNode o : freeOrders(false)) if (o.path("stand").asInt() == idx) orders++;
            ArrayNode crews = (ArrayNode) s.withArray("crews");
            for (int i = 0; i < crews.size(); i++) {
                if (crews.get(i).asInt() == me) {
                    current = idx;
                    position = i + 1;
                }
            }
            stands.add(new StoyanRecord(idx, s.path("name").asText(), crews.size(), orders, s.path("color").asInt(),
                    contains(crew.withArray("finish"), idx), s.path("district").asInt()));
        }
        List<StoyanRecord> free = new ArrayList<>();
        List<FreeNearstOrderDistanceRecord> nearest = new ArrayList<>();
        for (JsonNode d : data.withArray("districts")) {
            int idx = d.path("idx").asInt(), orders = 0;
            Double distance = null;
            for (ObjectNode o : freeOrders(false)) {
                if (o.path("idxDistrict").asInt() != idx) continue;
                orders++;
                if (o.has("distance") && (distance == null || o.path("distance").asDouble() < distance)) distance = o.path("distance").asDouble();
            }
            free.add(new StoyanRecord(-1, settings().path("freeOrdersName").asText() + " " + d.path("name").asText(), 0, orders, 0, false, idx));
            nearest.add(new FreeNearstOrderDistanceRecord(idx, distance));
        }
        return new PacketStoyanFullResponse(stands, current != 0, current, position, free, nearest, freeOrders(true).size());
    }

    private List<ObjectNode> freeOrders(boolean predvar) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode o : data.withArray("orders")) if (status(o, "free") && o.path("predvar").asBoolean() == predvar) list.add((ObjectNode) o);
        return list;
    }

    private PacketPrefsCommon prefs() {
        JsonNode s = settings();
        List<String> templates = new ArrayList<>();
        for (JsonNode t : s.withArray("messageTemplates")) templates.add(t.asText());
        List<TaxometrTariff> tariffs = new ArrayList<>();
        for (JsonNode t : data.withArray("tariffs")) tariffs.add(mapper.convertValue(t, TaxometrTariff.class));
        List<District> districts = new ArrayList<>();
        for (JsonNode d : data.withArray("districts")) {
            districts.add(new District(d.path("idx").asInt(), d.path("name").asText(), d.path("isDefault").asBoolean()));
        }
        return new PacketPrefsCommon(templates.toArray(new String[0]), s.path("intervalSendGPS").asInt(10), s.path("defaultLogo").asText(),
                tariffs, new Date(), s.path("limDistEnableTax").asInt(), s.path("askRating").asBoolean(), s.path("incompatiblePrgs").asText(),
                s.path("maxFinishRayonCnt").asInt(1), s.path("showFreeOrderStrict").asBoolean(), s.path("payByCardEnabled").asBoolean(),
                s.path("limetaxiPath").asText(), s.path("freeOrderListShowDistance").asBoolean(true), s.path("showCostInOrderList").asBoolean(true),
                s.path("callClientDirect").asBoolean(), s.path("currency").asText(), s.path("meetOrder").asBoolean(),
                s.path("meetOrderForAuto").asBoolean(), s.path("showDynKoef").asBoolean(), s.path("showDynKoefDetail").asBoolean(),
                s.path("predvarOrderForAuto").asBoolean(), s.path("showFeatures").asBoolean(), s.path("notRestartTaxometer").asBoolean(),
                s.path("showNearestButton").asBoolean(), s.path("logLevel").asInt(1), s.path("distanceCalcViaRoute").asBoolean(),
                s.path("fcmSenderId").asText(), districts, s.path("startTaxWaitType").asInt(), s.path("fiscalModeCash").asInt(),
                s.path("fiscalModeCard").asInt(), s.path("fiscalModeCardDirect").asInt(), s.path("showClientLate").asBoolean(),
                s.path("taxometerRemoveAfterNSec").asInt(), s.path("breakingNewsId").asInt(-1), s.path("timeZoneOffset").asInt(),
                s.has("npdDebt") ? new PacketPrefsCommon.NpdDebtInfo(s.path("npdDebt").path("debtAmount").decimalValue(),
                        s.path("npdDebt").path("unpaidAmount").decimalValue()) : null,
                s.path("showInputCustomMessage").asBoolean());
    }

    /**
     * The order's fields under OrderRecord's own wire keys (booleans as 1/0), read back by
     * OrderRecord.read; its tariff goes in by the tariff's idx.
     */
    private OrderRecord orderRecord(ObjectNode o) {
        Map<String, String> m = new HashMap<>();
        o.fields().forEachRemaining(e -> {
            JsonNode v = e.getValue();
            m.put(e.getKey() + "0", v.isBoolean() ? (v.asBoolean() ? "1" : "0") : v.asText());
        });
        if (o.has("predvarInMinutes")) m.put("predvarEndTime0", String.valueOf(System.currentTimeMillis() + o.path("predvarInMinutes").asLong() * 60000));
        ObjectNode tariff = find("tariffs", "idx", o.path("tariff").asInt());
        if (tariff != null) m.put("TAXOMETRTARIFF_DATA_01", tariff.toString());
        return OrderRecord.Companion.read(new MapDataWrapper(m), 0);
    }

    private JsonNode settings() { return data.path("settings"); }

    private ObjectNode find(String list, String key, int value) {
        for (JsonNode n : data.withArray(list)) if (n.path(key).asInt() == value) return (ObjectNode) n;
        return null;
    }

    private static boolean status(JsonNode o, String status) { return o.path("status").asText().equals(status); }

    private static boolean contains(ArrayNode a, int value) {
        for (JsonNode n : a) if (n.asInt() == value) return true;
        return false;
    }

    private static void remove(ArrayNode a, int value) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).asInt() == value) a.remove(i);
    }
}
