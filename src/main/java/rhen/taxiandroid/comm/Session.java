/*
 * Keeps one server connection per service instance, reached statically through current(). The
 * session thread in runConnection reads packets, and dispatch either hands each one to a waiting
 * request() or routes it to a handler. The handlers update ClientState, the settings or the stand
 * list, and start screens. All writes go through the single writer executor as post (queue and
 * forget), send (wait for the write) or request (write, then wait for the reply). closeSocket is
 * the one teardown path: it clears the streams, wakes any waiting request and, by closing the
 * socket, ends the blocking read so the loop connects again.
 */
package rhen.taxiandroid.comm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.logging.LogConfigurator;
import app.network.ServerException;
import app.settings.AppSettings;
import app.settings.EventSender;
import app.settings.EventStore;
import app.settings.ServerClock;
import app.settings.SessionService;
import app.tariff.parse.InstalledPackageFilter;
import app.trip.gps.GpsTripTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messages.DialogMessage;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.frmAuth;
import rhen.taxiandroid.ngui.frmConnecting;
import rhen.taxiandroid.ngui.frmOrderPredlag;
import rhen.taxiandroid.ngui.frmReservOrderPredlag;
import rhen.taxiandroid.ngui.frmTemp;
import rhen.taxiandroid.ngui.frmToMainForm;
import rhen.taxiandroid.ngui.frmWelcome;
import rhen.taxiandroid.protocol.AbstractPacketListOrders;
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse;
import rhen.taxiandroid.protocol.DriverInfo;
import rhen.taxiandroid.protocol.FreeNearstOrderDistanceRecord;
import rhen.taxiandroid.protocol.PacketFCMTokenRequest;
import rhen.taxiandroid.protocol.GPSPointRecord;
import rhen.taxiandroid.protocol.MessageRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.Packet;
import rhen.taxiandroid.protocol.PacketAppLogEventRequest;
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
import rhen.taxiandroid.protocol.PacketFabric;
import rhen.taxiandroid.protocol.PacketFinishOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest;
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse;
import rhen.taxiandroid.protocol.PacketLateRequest;
import rhen.taxiandroid.protocol.PacketListFreeOrdersRequest;
import rhen.taxiandroid.protocol.PacketListFreeOrdersResponse;
import rhen.taxiandroid.protocol.PacketListGPSPointRequest;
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
import rhen.taxiandroid.protocol.PacketOrderInfo;
import rhen.taxiandroid.protocol.PacketOrderInfoAdd;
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
import rhen.taxiandroid.protocol.PacketTerminalStateChanged;
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.protocol.StoyanRecord;
import rhen.taxiandroid.protocol.TripInfo;
import tariff.TripTracker;

/**
 * The connection to the dispatch server, started and stopped with startService/stopService. One
 * thread connects to the host and port from the settings (each new attempt asks the settings
 * again, which switch between the first and the second server), creates the session, logs in and
 * then reads the server's packets; a dropped connection is made again after a pause. Requests
 * that wait for a reply are sent one at a time; their reply is the next packet of the reply's
 * class. Packets go out from one writer thread.
 */
public class Session extends Service {
    private static final Logger log = LoggerFactory.getLogger(Session.class);

    /**
     * Set in onCreate and cleared in onDestroy; current() is null whenever the service is not
     * running, and static callers such as sendFcmToken check for that.
     */
    private static volatile Session instance;

    public static Session current() { return instance; }

    /**
     * Times in ms: a connect waits up to 10 s per attempt, the loop pauses 5 s between attempts,
     * and request waits up to 30 s for a reply. DEFAULT_MESSAGE_TIMEOUT is in seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int RETRY_DELAY_MS = 5000;
    private static final int REPLY_TIMEOUT_MS = 30000;
    private static final int PROTOCOL_VERSION = 4;
    private static final int DEFAULT_MESSAGE_TIMEOUT = 60;

    /** connectionState(): connecting, connected, login sent. */
    private static final int CONN_CONNECTING = 1;
    private static final int CONN_CONNECTED = 2;
    private static final int CONN_AUTH = 3;
    /** getState(): 3 once logged in. */
    private static final int STATE_ONLINE = 3;

    /**
     * Replaced, not merged, by each create-session reply before frmAuth can be opened.
     */
    public List<rhen.taxiandroid.protocol.VehicleInfo> VehicleList = new ArrayList<>();
    public List<DriverInfo> DriverList = new ArrayList<>();

    private AppSettings prefs;
    private GpsTripTracker gpsMeter;
    private EventSender eventSender;
    private EventStore eventStore;
    private final ClientState clientState = new ClientState();
    private final EventBus eventBus = new EventBus();
    /**
     * Replaced by getAddInfoPhoto with the state at that moment; (0, 0) until then.
     */
    private volatile SavedState savedState = new SavedState(0, 0);
    /**
     * Written from the session thread and from showEkipList's threads; copy-on-write lets screens
     * iterate it while messages are added.
     */
    private final List<DialogMessage> notifications = new CopyOnWriteArrayList<>();
    private final OsmotrExtras osmotrExtras = new OsmotrExtras();
    private final Alarm alarm = new Alarm();
    private final FreeListTracker freeListTracker = new FreeListTracker();
    /**
     * Views may only be touched on the main thread, so every overlay change is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds CONN_CONNECTING or CONN_CONNECTED while connecting and becomes STATE_ONLINE only in
     * onLogin. CONN_AUTH goes to connState alone, so state 3 always means logged in.
     */
    private volatile int state = 0;
    private volatile int connState = 0;
    /**
     * Counts attempts since the last successful login, which resets it to 0.
     */
    private volatile int connectAttempt = 0;
    /**
     * Keeps runConnection looping; cleared by onDestroy, refuse and setActive(false).
     */
    private volatile boolean active = false;
    /**
     * False while the app is in the background (showOverlayIfNeeded) and true again after
     * hideOverlay; showState starts no screen while it is false.
     */
    private volatile boolean foreground = true;
    /**
     * Once connect has been called, any create-session reply other than OK opens frmAuth instead
     * of refusing the login; nothing here sets it back.
     */
    private volatile boolean authChosen = false;
    /**
     * Reset by closeSocket, so the first state push of each connection is shown even when it
     * repeats the last state.
     */
    private volatile boolean stateShown = false;
    private volatile Socket socket;
    /**
     * Null whenever there is no connection; writeNow and request use that as their connection
     * test.
     */
    private volatile DataOutputStream out;
    /**
     * Created at most once per service instance, on the first onStartCommand.
     */
    private Thread connectionThread;
    /**
     * A single thread, so packets leave in the order they were queued and never interleave on the
     * stream.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * requestLock lets only one request be in flight; replyLock guards awaitedReply and reply and
     * is the monitor that request waits on.
     */
    private final Object requestLock = new Object();
    private final Object replyLock = new Object();
    private Class<? extends Packet> awaitedReply;
    private Packet reply;

    /**
     * Taken from the last create-session reply; the login request sends only those of them that
     * are installed.
     */
    private List<String> trackedApps = new ArrayList<>();
    private frmAuth.AuthTempData prevAuthData;
    private PacketPrefsCommon serverPrefs;
    private volatile PacketPredlagRequest predlag;
    /**
     * Static, so a token that arrives before the service exists is kept; applyPrefs offers it
     * again.
     */
    private static volatile String fcmToken;
    /**
     * Starts as an empty reply, so the stand getters work before the first stand list arrives;
     * each PacketStoyanFullResponse replaces it whole.
     */
    private volatile PacketStoyanFullResponse stateStorage =
            new PacketStoyanFullResponse(new ArrayList<>(), false, 0, 0, new ArrayList<>(), new ArrayList<>(), 0);
    private volatile PacketClientStateAddInfoPhotoOsmotrResponse photoOsmotrResponse;
    private OrderRecord freeOrder;
    /**
     * The order whose wait times getWaitTimeList reads: the last offer, or the free order set
     * last.
     */
    private volatile OrderRecord decidingOrder;
    private OrderRecord reservOrder;
    private OrderRecord historyOrder;
    private AppSettings.IncompatiblePrg incompatiblePrg;

    private TextView overlay;
    private String overlayText;
    private int overlayColor;
    private Bitmap logo;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registers with the settings, restores the stored order substate and loads the stored
        // client event before any connection starts, because runConnection, apply and onLogin rely
        // on them.
        prefs = TaxiApplication.getInstance().getPrefs();
        prefs.setSession(this);
        clientState.attach(getSharedPreferences("clientstate", MODE_PRIVATE));
        eventStore = new EventStore(this);
        // load also creates the event table on a new database
        eventStore.load();
        eventSender = new EventSender(this);
        gpsMeter = new GpsTripTracker(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService call also gets here; the null check keeps a single session
        // thread.
        if (connectionThread == null) {
            active = true;
            connectionThread = new Thread(this::runConnection, "session");
            connectionThread.start();
            // frmConnecting is shown at once, before the first attempt finishes.
            showConnecting();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so runConnection stops looping once the socket closes.
        active = false;
        hideOverlay();
        // The exit event is queued before closeSocket on the same writer, so it is written before
        // the socket closes. shutdown still runs queued tasks but rejects later ones, which post
        // then only logs.
        if (state == STATE_ONLINE) post(new PacketClientEventRequest(PacketClientEventRequest.DO_EXIT, clientState.getOrder().getIdx()));
        writer.execute(this::closeSocket);
        writer.shutdown();
        gpsMeter.stopTracking();
        prefs.setSession(null);
        instance = null;
        super.onDestroy();
    }

    // ---- connection ----

    private void runConnection() {
        // Each pass is one connection attempt; the loop ends only when active is cleared or the
        // sleep is interrupted.
        while (active) {
            connectAttempt++;
            state = CONN_CONNECTING;
            connState = CONN_CONNECTING;
            // Read on each attempt, so a server switch in the settings takes effect on the next
            // try.
            String host = prefs.getActiveServerHost();
            int port = prefs.getActiveServerPort();
            // Records whether this connection had logged in, so frmConnecting reappears after a
            // session is lost but not after every failed attempt.
            boolean wasOnline = false;
            try {
                log.info("connect " + host + ":" + port + " attempt " + connectAttempt);
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket = s;
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                state = CONN_CONNECTED;
                connState = CONN_CONNECTED;
                createSession();
                while (active) {
                    // Sampled before each read because closeSocket, run on the writer by reconnect
                    // or a failed write, may zero state before this thread notices the closed
                    // socket.
                    wasOnline = state == STATE_ONLINE;
                    dispatch(PacketFabric.INSTANCE.read(in));
                }
            } catch (IOException e) {
                // A timed-out connect also lands here, because SocketTimeoutException is an
                // IOException.
                log.warn("connection " + host + ":" + port + " lost: " + e);
            }
            wasOnline = wasOnline || state == STATE_ONLINE;
            // Cleans up on every exit from the inner loop, including when active was cleared
            // during a read.
            closeSocket();
            if (!active) break;
            if (wasOnline) showConnecting();
            try {
                // Waits before the next attempt; an interrupt ends the thread.
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Runs on the session thread, on the writer (reconnect, onDestroy, a failed write) or on both.
     * The fields are cleared before the socket is closed, so writers already see no connection.
     * Socket.close also makes a read blocked on the socket throw, which sends runConnection to its
     * next attempt.
     */
    private void closeSocket() {
        Socket s = socket;
        socket = null;
        out = null;
        state = 0;
        connState = 0;
        stateShown = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        // Wakes a waiting request, which then sees out == null and fails at once instead of
        // waiting out its 30 s.
        synchronized (replyLock) {
            replyLock.notifyAll();
        }
    }

    /**
     * Credentials typed on the welcome screen take precedence over the saved callsign and password
     * until keepCredentials moves them over.
     */
    private int login() {
        AppSettings.LoginCredentials c = prefs.getLoginCredentials();
        return c != null ? c.id() : prefs.getCallsign();
    }

    private String password() {
        AppSettings.LoginCredentials c = prefs.getLoginCredentials();
        return c != null ? c.password() : prefs.getPassword();
    }

    /**
     * Uses the crew chosen last time, if any.
     */
    private void createSession() {
        // -1, -1 and an empty PIN are sent when no crew was chosen before.
        frmAuth.AuthTempData a = prevAuthData;
        // Only connState moves to CONN_AUTH; state stays CONN_CONNECTED until onLogin.
        connState = CONN_AUTH;
        post(new PacketCreateSessionRequest(login(), password(),
                a != null ? a.getVehicleIdx() : -1, a != null ? a.getDriverIdx() : -1, a != null ? a.getPinCode() : ""));
    }

    private void sendLogin(boolean needOpenSmena) {
        post(loginRequest(needOpenSmena));
    }

    private PacketLoginRequest loginRequest(boolean needOpenSmena) {
        // Also used by loginOrReconnect; trackedApps is filtered to the installed packages on
        // every call.
        return new PacketLoginRequest(login(), prefs.getAppVersion(), "nop", prefs.getSessionKey(), needOpenSmena,
                PROTOCOL_VERSION, InstalledPackageFilter.INSTANCE.filterInstalled(trackedApps));
    }

    private void dispatch(Packet p) {
        synchronized (replyLock) {
            // A packet answers the waiting request only when its class is exactly the awaited one
            // (a subclass does not match) and no reply is held yet. Such a packet skips its
            // handler, so a PacketLoginResponse taken by loginOrReconnect never reaches onLogin.
            if (awaitedReply != null && reply == null && p.getClass() == awaitedReply) {
                reply = p;
                replyLock.notifyAll();
                return;
            }
        }
        // The handlers run on the session thread, one packet at a time, in arrival order.
        if (p instanceof PacketCreateSessionResponse) onCreateSession((PacketCreateSessionResponse) p);
        else if (p instanceof PacketLoginResponse) onLogin((PacketLoginResponse) p);
        else if (p instanceof PacketPrefsCommon) applyPrefs((PacketPrefsCommon) p);
        else if (p instanceof PacketClientStateChangedRequest) onClientState((PacketClientStateChangedRequest) p);
        else if (p instanceof PacketMessageToClient) onMessage((PacketMessageToClient) p);
        else if (p instanceof PacketPredlagRequest) onPredlag((PacketPredlagRequest) p);
        else if (p instanceof PacketOrderInfo) onOrderInfo(((PacketOrderInfo) p).getOrderRecord());
        else if (p instanceof PacketOrderInfoAdd) onOrderInfo(((PacketOrderInfoAdd) p).getOrderRecord());
        else if (p instanceof PacketStoyanFullResponse) stateStorage = (PacketStoyanFullResponse) p;
        else log.info("unexpected packet " + p);
    }

    private void onCreateSession(PacketCreateSessionResponse r) {
        // The lists are replaced before the branching, so the frmAuth opened below reads the new
        // ones.
        VehicleList = r.getVehicles();
        DriverList = r.getDrivers();
        trackedApps = r.getTrackedApps();
        int code = r.getRetcode();
        // OK, NEED_AUTH and WRONG_PINCODE mean the callsign and password were accepted, so
        // credentials typed on the welcome screen become the saved ones.
        if (code == PacketCreateSessionResponse.RETCODE_OK || code == PacketCreateSessionResponse.RETCODE_NEED_AUTH
                || code == PacketCreateSessionResponse.RETCODE_WRONG_PINCODE) keepCredentials();
        if (code == PacketCreateSessionResponse.RETCODE_OK) {
            prefs.setSessionKey(r.getSessionkey());
            // The session key is stored before the login, which reads it back through
            // prefs.getSessionKey.
            sendLogin(false);
        } else if (code == PacketCreateSessionResponse.RETCODE_NEED_AUTH
                || code == PacketCreateSessionResponse.RETCODE_WRONG_PINCODE || authChosen) {
            startActivity(new Intent(this, frmAuth.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(frmAuth.Companion.getExtraRetCodeKey(), code));
        } else {
            // Any other code stops the session. Only WRONG_POZ_PSW gets its own text ("wrong
            // callsign or password"); every other code gets "login error".
            refuse(code == PacketCreateSessionResponse.RETCODE_WRONG_POZ_PSW
                    ? "Неверный позывной или пароль!" : "Ошибка входа в систему");
        }
    }

    private void onLogin(PacketLoginResponse r) {
        if (!r.isSuccessful()) {
            refuse(r.getMessage());
            return;
        }
        // The only place where state becomes STATE_ONLINE.
        state = STATE_ONLINE;
        connectAttempt = 0;
        // the last client event may not have reached the server before the connection dropped
        PacketClientEventRequest ev = eventStore.load();
        if (ev != null) post(ev);
    }

    /**
     * The server accepted the callsign and password entered on the welcome screen: they become
     * the saved ones (frmAuth and later reconnects read them from the settings).
     */
    private void keepCredentials() {
        AppSettings.LoginCredentials c = prefs.getLoginCredentials();
        if (c != null) {
            prefs.setCallsign(c.id());
            prefs.savePassword(c.password());
            // Cleared so that login() and password() fall back to the saved values.
            prefs.setLoginCredentials(null);
        }
    }

    /**
     * A refused login: the welcome screen comes back with the server's words, the callsign and the
     * password, and the Session stops.
     */
    private void refuse(String message) {
        // Cleared first, so runConnection stops after this dispatch returns; stopSelf then leads
        // to onDestroy.
        active = false;
        // With NEW_TASK, CLEAR_TASK drops the app's other screens, so only the welcome screen
        // remains.
        startActivity(new Intent(this, frmWelcome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("ext_error_message", message)
                .putExtra("ext_pozivnoy", login())
                .putExtra("ext_password", password()));
        stopSelf();
    }

    private void applyPrefs(PacketPrefsCommon p) {
        // Every prefs packet overwrites all of these settings; fiscalMode reads serverPrefs.
        serverPrefs = p;
        ServerClock.INSTANCE.setSyncedTime(p.getDateTimeServer().getTime());
        prefs.setServerPrefs(p);
        prefs.setDistricts(p.getAvailableDistrictsList());
        prefs.setTariffs(new ArrayList<Object>(p.getTariffList()));
        prefs.setTimeZoneOffset(p.getTimeZoneOffset());
        prefs.setNpdDebtInfo(p.getNpdDebtInfo());
        prefs.setIncompatiblePrgList(p.getIncompatiblePrgs());
        prefs.setServerUrl(p.getLimetaxiPath());
        prefs.setTaxometerRemoveAfterNSec(p.getTaxometerRemoveAfterNSec());
        prefs.setLimDistEnableTax(p.getLimDistEnableTax());
        // The server gives seconds; e.g. 30 is stored as 30000 ms.
        prefs.setSendGpsIntervalMs(p.getIntervalSendGPS() * 1000);
        prefs.setShowFreeOrderStrict(p.getShowFreeOrder_strict());
        prefs.setRegistered(p.isShowClientLate());
        LogConfigurator.Companion.getInstance().applyLevel(p.getLogLevel());
        LogConfigurator.Companion.getInstance().setSendApiUrl(p.getLimetaxiPath());
        // Messaging is set up only when the server names a sender ID.
        if (!p.getFcmSenderId().isEmpty()) TaxiApplication.Companion.initMessaging(p.getFcmSenderId());
        // A token received earlier is offered again; sendFcmToken sends it only while online and
        // when it differs from the saved one.
        if (fcmToken != null) sendFcmToken(fcmToken);
    }

    private void onClientState(PacketClientStateChangedRequest p) {
        // The old values are read before apply, so a change can be detected.
        int oldState = clientState.getState();
        int oldSubState = clientState.getSubState();
        clientState.apply(p);
        // the server has answered the stored client event
        eventStore.clear();
        // A push that repeats the shown state starts no screen, unless it is the first push since
        // the connection was made.
        if (!stateShown || oldState != clientState.getState() || oldSubState != clientState.getSubState()) {
            stateShown = true;
            showState(clientState.getState(), clientState.getSubState());
        }
        // Called on every push, changed or not.
        gpsMeter.restoreTrip();
    }

    private void onMessage(PacketMessageToClient m) {
        // Error messages become mandatory; all messages stay DEFAULT_MESSAGE_TIMEOUT (60) seconds.
        addMessage(m.getCaption(), m.getMessage(), m.getType() == PacketMessageToClient.MESSAGE_ERROR, DEFAULT_MESSAGE_TIMEOUT);
    }

    /**
     * A pre-order is offered on the reservation screen, with the pre-order siren.
     */
    private void onPredlag(PacketPredlagRequest p) {
        predlag = p;
        // Also becomes decidingOrder, so getWaitTimeList offers this order's wait times.
        decidingOrder = p.getOrderRecord();
        boolean predvar = p.getOrderRecord().getPredvar();
        // A non-preliminary offer uses the ordinary siren and frmOrderPredlag; both screens get
        // "freeorder" set to false.
        if (predvar) TaxiApplication.getInstance().getSoundPlayer().startPreliminarySiren();
        else TaxiApplication.getInstance().getSoundPlayer().startSiren();
        startActivity(new Intent(this, predvar ? frmReservOrderPredlag.class : frmOrderPredlag.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("freeorder", false));
    }

    private void onOrderInfo(OrderRecord o) {
        // Details of any order other than the current one are dropped.
        if (o.getIdx() == clientState.getOrder().getIdx()) clientState.setOrder(o);
    }

    // ---- sending ----

    private boolean writeNow(Packet p) {
        // Runs only on the writer thread; out is read once, so a concurrent closeSocket cannot
        // null it mid-write.
        DataOutputStream o = out;
        if (o == null) return false;
        try {
            p.writeToStream(o);
            o.flush();
            return true;
        } catch (IOException e) {
            log.warn("send " + p + " failed", e);
            // A failed write tears the connection down, which makes the session thread connect
            // again.
            closeSocket();
            return false;
        }
    }

    /**
     * Queues the write and returns at once; the caller never learns whether the packet went out.
     */
    private void post(Packet p) {
        try {
            writer.execute(() -> writeNow(p));
        } catch (RuntimeException e) {
            // A RuntimeException here means the writer rejected the task after onDestroy shut it
            // down.
            log.warn("not sent " + p, e);
        }
    }

    /**
     * Blocks the caller until the writer has tried the write; any failure, interruption or
     * rejection gives false. Called from the writer thread itself, it would wait on its own queue.
     */
    private boolean send(Packet p) {
        try {
            return writer.submit(() -> writeNow(p)).get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends p and waits for the next packet of exactly replyClass, blocking the caller for up to
     * REPLY_TIMEOUT_MS. It must not run on the session thread, because only that thread reads
     * replies.
     */
    private <T extends Packet> T request(Packet p, Class<T> replyClass) throws ServerException {
        // A second caller waits here through the whole of the first request, including its reply
        // wait.
        synchronized (requestLock) {
            try {
                synchronized (replyLock) {
                    // Armed before sending, so a fast reply cannot slip past dispatch into a
                    // handler.
                    awaitedReply = replyClass;
                    reply = null;
                }
                // The message reads "no connection to the server".
                if (!send(p)) throw new ServerException("Нет связи с сервером", null);
                synchronized (replyLock) {
                    long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
                    // The loop also survives spurious wake-ups; it ends on a reply, on closeSocket
                    // clearing out, or after 30 s in all.
                    while (reply == null && out != null) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) break;
                        replyLock.wait(left);
                    }
                    // The message reads "no reply from the server"; it covers both a timeout and a
                    // dropped connection.
                    if (reply == null) throw new ServerException("Нет ответа от сервера", null);
                    return replyClass.cast(reply);
                }
            } catch (InterruptedException e) {
                // The message reads "request interrupted".
                throw new ServerException("Запрос прерван", e);
            } finally {
                synchronized (replyLock) {
                    // Disarmed in every case, so a late reply goes to the normal handlers.
                    awaitedReply = null;
                    reply = null;
                }
            }
        }
    }

    private void sendClientEvent(String event, int orderId) {
        PacketClientEventRequest ev = new PacketClientEventRequest(event, orderId);
        // Stored before it is sent: if the connection drops first, onLogin sends it again, and
        // onClientState clears it when the server's next state push arrives.
        eventStore.save(ev);
        post(ev);
    }

    // ---- screens ----

    private void showConnecting() {
        // SINGLE_TOP reuses a frmConnecting already on top instead of stacking another.
        startActivity(new Intent(this, frmConnecting.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * In the background no screen may be started: the bus keeps the state until an activity of
     * the app resumes.
     */
    private void showState(int state, int subState) {
        // Recorded in the foreground too, so the bus always holds the state requested last.
        eventBus.setPendingState(new SavedState(state, subState));
        if (!foreground) {
            eventBus.setActive(false);
            return;
        }
        // CLEAR_TOP removes the screens above an existing frmTemp; the state travels as extras.
        startActivity(new Intent(this, frmTemp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("stateclient", state).putExtra("substateclient", subState));
    }

    public void openMainForm() {
        eventBus.setActive(true);
        startActivity(new Intent(this, frmToMainForm.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Negative states are screens of the app itself (meter, finish); others also become the local
     * client state.
     */
    public void closeAllAndShowState(int state, int subState) {
        if (state >= 0) clientState.set(state, subState);
        showState(state, subState);
    }

    public void refreshState() {
        // Shows the current state again; no packet is sent.
        showState(clientState.getState(), clientState.getSubState());
    }

    // ---- connection members ----

    public int getState() { return state; }

    public int connectionState() { return connState; }

    public int connectAttempt() { return connectAttempt; }

    public boolean isConnected() { return state == STATE_ONLINE; }

    public void setConnecting(boolean connecting) { setActive(connecting); }

    public void setActive(boolean active) {
        this.active = active;
        // Setting true only changes the flag; false stops the service, whose onDestroy closes the
        // connection.
        if (!active) stopSelf();
    }

    public void connect(int login, String password, int vehicleIdx, int driverIdx, String pin) throws ServerException {
        // Set before the create-session request, so handling the reply already sees it.
        authChosen = true;
        // Only the write is awaited; onCreateSession handles the reply.
        if (!send(new PacketCreateSessionRequest(login, password, vehicleIdx, driverIdx, pin)))
            throw new ServerException("Нет связи с сервером", null);
    }

    public void refreshData(frmAuth.AuthTempData authData) { prevAuthData = authData; }

    public frmAuth.AuthTempData getPrevAuthData() { return prevAuthData; }

    /**
     * frmAuth got code 4: the crew chosen before no longer counts.
     */
    public void onSelectionRequired() { prevAuthData = null; }

    public boolean loginOrReconnect(boolean needOpenSmena) {
        // When offline, it only starts a new connection attempt and returns false at once.
        if (state != STATE_ONLINE) {
            reconnect();
            return false;
        }
        try {
            // When online, it sends a fresh login, and its reply, taken by request, bypasses
            // onLogin.
            return request(loginRequest(needOpenSmena), PacketLoginResponse.class).isSuccessful();
        } catch (ServerException e) {
            log.warn("login failed", e);
            return false;
        }
    }

    /**
     * Runs on the writer, so packets queued earlier are written first; closing the socket sends
     * the session thread to its next attempt.
     */
    public void reconnect() { writer.execute(this::closeSocket); }

    public void disconnect() { setActive(false); }

    public void shutdown(boolean restart) {
        if (restart) reconnect();
        else setActive(false);
    }

    // ---- state members ----

    public ClientState getClientState() { return clientState; }

    public EventBus getEventBus() { return eventBus; }

    public SavedState getSavedState() { return savedState; }

    public AppSettings.IncompatiblePrg getIncompatiblePrg() { return incompatiblePrg; }

    public void setIncompatiblePrg(AppSettings.IncompatiblePrg prg) { incompatiblePrg = prg; }

    public AppSettings getPrefs() { return prefs; }

    /**
     * Returns the application's tracker; the Session keeps no field for it.
     */
    public SessionService getSessionService() { return TaxiApplication.getInstance().getTracker(); }

    // ---- messages ----

    public List<DialogMessage> getNotifications() { return notifications; }

    private void addMessage(String title, String text, boolean mandatory, int timeout) {
        notifications.add(new DialogMessage(title, text, mandatory, timeout));
    }

    public void showMessage(String title, String text) { addMessage(title, text, false, DEFAULT_MESSAGE_TIMEOUT); }

    public void showMessage(String title, String text, int timeoutSec) { addMessage(title, text, false, timeoutSec); }

    /**
     * to: a callsign, or -1 for the dispatcher, -2 for the alarm.
     */
    public boolean sendMessageToServer(int to, String text) {
        // The third argument is true for any negative to, which covers the dispatcher and the
        // alarm.
        return send(new PacketMessageToServer(text, to, to < 0));
    }

    public List<MessageRecord> getMessageHistory() {
        try {
            return request(new PacketListHistoryMessageRequest(), PacketListHistoryMessageResponse.class).getMessages();
        } catch (ServerException e) {
            log.warn("message history", e);
            // A failure looks like an empty history to the caller.
            return Collections.emptyList();
        }
    }

    public Alarm getAlarm() { return alarm; }

    /**
     * The push token goes to the server when it differs from the one sent last; a token that
     * came while offline goes after the next login.
     */
    public static void sendFcmToken(String token) {
        fcmToken = token;
        Session s = instance;
        // The token is saved only after the write succeeded, so a failed one is tried again on the
        // next call or the next prefs packet; send blocks the calling thread.
        if (s != null && s.state == STATE_ONLINE && !token.equals(s.prefs.getFcmToken()) && s.send(new PacketFCMTokenRequest(token))) s.prefs.saveFcmToken(token);
    }

    public void sendMeetOrderSetting(boolean enabled) throws ServerException {
        sendFlag(PacketChangeFlagForAuto.FLAGTYPE_MEETORDER, enabled);
    }

    public void sendPredvarOrderSetting(boolean enabled) throws ServerException {
        sendFlag(PacketChangeFlagForAuto.FLAGTYPE_PREDVARPREDLAG, enabled);
    }

    private void sendFlag(int type, boolean value) throws ServerException {
        // Throws only when the write fails; no reply is awaited.
        if (!send(new PacketChangeFlagForAuto(type, value))) throw new ServerException("Нет связи с сервером", null);
    }

    // ---- meter ----

    public GpsTripTracker getGpsMeter() { return gpsMeter; }

    /**
     * Every order event carries the idx of the current order, or of the null order record when
     * there is none.
     */
    private int orderIdx() { return clientState.getOrder().getIdx(); }

    public void startTaxometer(boolean tripAccepted) {
        // The substate is set locally before the event goes out, so screens read it without
        // waiting for the server.
        clientState.setOrderSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START);
        sendClientEvent(PacketClientEventRequest.EVENT_TAXSTART, orderIdx());
    }

    public void stopTrip() {
        clientState.setOrderSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP);
        sendClientEvent(PacketClientEventRequest.EVENT_TAXSTOP, orderIdx());
    }

    public void sendTerminalState(int terminalState) { post(new PacketTerminalStateChanged((byte) terminalState)); }

    /**
     * Each point is sent as a one-element list.
     */
    public void sendGpsPoint(GPSPointRecord point) { post(new PacketListGPSPointRequest(Collections.singletonList(point))); }

    /**
     * Queued through EventSender, unlike sendAppPacket, which writes at once and reports whether
     * the write succeeded.
     */
    public void logAppEvent(PacketAppLogEventRequest event) { eventSender.addEvent(event); }

    public boolean sendAppPacket(PacketAppLogEventRequest event) { return send(event); }

    public boolean sendTripInfo(TripInfo t) {
        try {
            // Amounts are sent as BigDecimal.toPlainString, so a value such as 1E+3 becomes "1000"
            // with no exponent; other numbers use String.valueOf.
            return request(new PacketTripFinishedInfoRequest(t.getOrderId(), t.getCost().toPlainString(),
                    String.valueOf(t.getDistance()), String.valueOf(t.getAllDistance()), String.valueOf(t.getIdlePeriod()),
                    String.valueOf(t.getTimeTrip()), t.getTariffIdx(), t.getTariffName(), t.getStartTime(), t.getEndTime(),
                    String.valueOf(t.getFreeStand()), t.getTripMList(), t.getCost_fix().toPlainString(), t.getCost_tax().toPlainString(),
                    String.valueOf(t.getTimeMove()), String.valueOf(t.getWaitPeriod()), t.getSummgpstariffgrid().toPlainString(),
                    t.getUuid(), t.getRoutePartDataList()), AbstractPacketSimpleResponse.class).isSuccessful();
        } catch (ServerException e) {
            log.warn("trip not sent", e);
            return false;
        }
    }

    public PacketFiscalCheckResponse fiscalCheck(boolean recreate) {
        try {
            // Returns null when the request fails.
            return request(new PacketFiscalCheckRequest(prefs.loadTripToken(), recreate), PacketFiscalCheckResponse.class);
        } catch (ServerException e) {
            log.warn("fiscal check", e);
            return null;
        }
    }

    /**
     * The fiscal mode for the current order's payment: 1 is payment by contract (card), else cash.
     */
    private int fiscalMode() {
        PacketPrefsCommon p = serverPrefs;
        // Before the first prefs packet the mode is NO, so all three fiscal checks below are
        // false.
        if (p == null) return PacketPrefsCommon.Companion.getFISCALMODE_NO();
        return clientState.getOrder().getPaymenttype() == OrderRecord.PAYMENTTYPE_DOG ? p.getFiscalModeCard() : p.getFiscalModeCash();
    }

    public boolean getNeedsFiscalSetup() { return fiscalMode() != PacketPrefsCommon.Companion.getFISCALMODE_NO(); }

    public boolean getNeedsFiscalAsk() { return fiscalMode() == PacketPrefsCommon.Companion.getFISCALMODE_ASK(); }

    public boolean isFiscalReqRequired() { return fiscalMode() == PacketPrefsCommon.Companion.getFISCALMODE_REQ(); }

    /** paymentStatus 1: a payment is running. */
    public boolean isPaymentPending() { return clientState.getOrder().getPaymentStatus() == OrderRecord.PAYMENTSTATUS_AWAITINGPAYMENT; }

    /**
     * True for every payment status except awaiting payment.
     */
    public boolean isFiscalPaymentRequired() { return !isPaymentPending(); }

    // ---- overlay: the meter's cost over other apps while the app is in the background ----

    public void showOverlayIfNeeded() {
        // Set at once on the caller's thread, so showState stops starting screens even if no
        // overlay gets drawn.
        foreground = false;
        mainHandler.post(() -> {
            // Nothing is drawn when an overlay is already up, no cost text has been set yet, or no
            // trip is running.
            if (overlay != null || overlayText == null || gpsMeter.getStatus() == TripTracker.TripStatus.none) return;
            // From Android 6 the user must grant drawing over other apps; without that grant the
            // overlay is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
            overlay = new TextView(this);
            // From Android 8 such windows must use TYPE_APPLICATION_OVERLAY; NOT_FOCUSABLE leaves
            // input to the app underneath.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            // Filled before it is added, so the text shows at once.
            updateOverlay();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(overlay, lp);
        });
    }

    public void hideOverlay() {
        // Back in the foreground, showState may start screens again.
        foreground = true;
        mainHandler.post(() -> {
            if (overlay == null) return;
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
            overlay = null;
        });
    }

    public void showOverlayCost(String text, int color) {
        // Kept while the overlay is hidden too, so the next showOverlayIfNeeded uses the latest
        // cost.
        overlayText = text;
        overlayColor = color;
        mainHandler.post(this::updateOverlay);
    }

    public void setLogo(Bitmap bitmap) {
        logo = bitmap;
        mainHandler.post(this::updateOverlay);
    }

    private void updateOverlay() {
        if (overlay == null) return;
        overlay.setText(overlayText);
        overlay.setTextColor(overlayColor);
        // The logo sits to the left of the text; a null logo removes it.
        overlay.setCompoundDrawablesWithIntrinsicBounds(logo == null ? null : new BitmapDrawable(getResources(), logo), null, null, null);
    }

    // ---- orders ----

    public PacketPredlagRequest getPredlag() { return predlag; }

    public PacketPredlagResponseAcc sendPredlagResponse(OrderRecord order, boolean accepted, int minutes) throws ServerException {
        // Throws instead of returning null; the reply is a PacketPredlagResponseAcc.
        return request(new PacketPredlagResponse(order.getIdx(), accepted, minutes), PacketPredlagResponseAcc.class);
    }

    public OrderRecord getFreeOrder() { return freeOrder; }

    public void setFreeOrder(OrderRecord order) {
        freeOrder = order;
        // The free order also becomes decidingOrder, replacing any offer.
        decidingOrder = order;
    }

    /**
     * The minutes the driver may choose for the order being decided (the free order or the offer
     * set last): its waitingList, e.g. "1,3,5".
     */
    public ArrayList<Integer> getWaitTimeList() {
        ArrayList<Integer> list = new ArrayList<>();
        OrderRecord o = decidingOrder;
        if (o == null) return list;
        // Entries that do not parse are skipped: "1, x,5" gives [1, 5], and an empty waitingList
        // gives an empty list.
        for (String m : o.getWaitingList().split(",")) {
            try {
                list.add(Integer.parseInt(m.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    public AbstractPacketSimpleResponse takeFreeOrder(OrderRecord order, byte minutes) {
        try {
            // The wait time is sent as a byte; null is returned when the request fails.
            return request(new PacketTakeFreeOrderRequest(order.getIdx(), minutes), AbstractPacketSimpleResponse.class);
        } catch (ServerException e) {
            log.warn("take free order", e);
            return null;
        }
    }

    public OrderRecord getReservOrder() { return reservOrder; }

    public void setReservOrder(OrderRecord order) { reservOrder = order; }

    public AbstractPacketSimpleResponse takeReservOrder(OrderRecord order) throws ServerException {
        // Sends true to take the reservation; cancelReservOrder sends the same packet with false.
        return request(new PacketReservOrderRequest(order.getIdx(), true), AbstractPacketSimpleResponse.class);
    }

    public AbstractPacketSimpleResponse cancelReservOrder(OrderRecord order) throws ServerException {
        return request(new PacketReservOrderRequest(order.getIdx(), false), AbstractPacketSimpleResponse.class);
    }

    private boolean onMeter() {
        // In ORDER_PRED_RESERVE_ASK_TAX, the TAX variants of the pre-order events are sent.
        return clientState.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX;
    }

    public void successPredvar() {
        sendClientEvent(onMeter() ? PacketClientEventRequest.DO_PREDVARSUCCESSTAX : PacketClientEventRequest.DO_PREDVARSUCCESS, orderIdx());
    }

    public void cancelPredvar() {
        sendClientEvent(onMeter() ? PacketClientEventRequest.DO_PREDVARCANCELTAX : PacketClientEventRequest.DO_PREDVARCANCEL, orderIdx());
    }

    public OrderRecord getHistoryOrder() { return historyOrder; }

    public void setHistoryOrder(OrderRecord order) { historyOrder = order; }

    private List<OrderRecord> orders(Packet p, Class<? extends AbstractPacketListOrders> replyClass) {
        try {
            return request(p, replyClass).getOrders();
        } catch (ServerException e) {
            log.warn("order list", e);
            // An empty list also stands for a failed request.
            return Collections.emptyList();
        }
    }

    /**
     * stoyanIdx -1: the free orders of all stands.
     */
    public List<OrderRecord> getFreeOrders(int stoyanIdx) {
        return orders(new PacketListFreeOrdersRequest(stoyanIdx), PacketListFreeOrdersResponse.class);
    }

    public List<OrderRecord> getHistoryOrders() {
        return orders(new PacketListHistoryOrderRequest(), PacketListHistoryOrderResponse.class);
    }

    public List<OrderRecord> getReservationOrders() {
        return orders(new PacketListReservationOrderRequest(), PacketListReservationOrderResponse.class);
    }

    public FreeListTracker freeListTracker() { return freeListTracker; }

    public void sendArrived() {
        clientState.setOrderSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE);
        sendClientEvent(PacketClientEventRequest.EVENT_ARRIVED, orderIdx());
    }

    /**
     * Posted without being stored in EventStore, unlike the events sent through sendClientEvent.
     */
    public void sendLateAsync() { post(new PacketLateRequest(orderIdx())); }

    public void cancelOrderAsync() { post(new PacketCancelOrderRequest(orderIdx())); }

    public void finishOrder() { sendClientEvent(PacketClientEventRequest.DO_ORDERCONFIRMDELIVERED, orderIdx()); }

    public void finishOrderCancel() { sendClientEvent(PacketClientEventRequest.DO_ORDERCANCEL, orderIdx()); }

    /**
     * Sends the same event as finishOrderCancel.
     */
    public void exitTaxometer() { sendClientEvent(PacketClientEventRequest.DO_ORDERCANCEL, orderIdx()); }

    public void sendRating(int orderIdx, int rating) { post(new PacketRatingRequest(orderIdx, rating)); }

    // ---- stands ----

    public void requestStoyans() { post(new PacketStoyanFullRequest()); }

    /**
     * requestStoyans only queues the request; its reply reaches dispatch, which replaces
     * stateStorage, so this getter returns the last list received.
     */
    public PacketStoyanFullResponse getStateStorage() { return stateStorage; }

    /**
     * The free-order entries first, then the stands.
     */
    public List<StoyanRecord> getStoyanRecords() {
        PacketStoyanFullResponse s = stateStorage;
        // Builds a new list on each call; the stored reply is not changed.
        List<StoyanRecord> list = new ArrayList<>(s.getFreeOrderStoyans());
        list.addAll(s.getStoyanList());
        return list;
    }

    public void startEkipOnStoyan(int idx) { post(new PacketStoyanActionRequest(PacketStoyanActionRequest.ACTION_CHECK_IN, idx)); }

    public void checkOnStoyan() {
        // Uses the current stand id from the last stand list.
        post(new PacketStoyanActionRequest(PacketStoyanActionRequest.ACTION_CHECK_OUT, stateStorage.getCurrentStoyanId()));
    }

    public void finishEkipOnStoyan(int idx) { post(new PacketStoyanActionRequest(PacketStoyanActionRequest.ACTION_FINISH_SET, idx)); }

    public void finishEkipCheck(int idx) { post(new PacketStoyanActionRequest(PacketStoyanActionRequest.ACTION_FINISH_CLEAR, idx)); }

    /**
     * Asks for the crews at the stand and shows their callsigns as a message.
     */
    public void showEkipList(int idx, String name) {
        // Runs on a thread of its own because request blocks for up to 30 s.
        new Thread(() -> {
            try {
                List<Integer> ekips = request(new PacketEkipListOnStoyanRequest(idx), PacketEkipListOnStoyanResponse.class).getEkips();
                StringBuilder text = new StringBuilder();
                // Callsigns are joined with ", ": [12, 40] gives "12, 40"; an empty list shows "no
                // crews".
                for (Integer e : ekips) text.append(text.length() == 0 ? "" : ", ").append(e);
                showMessage(name, ekips.isEmpty() ? "Нет экипажей" : text.toString());
            } catch (ServerException e) {
                // The message reads "server communication error".
                showMessage(name, "Ошибка связи с сервером");
            }
        }).start();
    }

    /**
     * The smallest known distance to a free order, in any district.
     */
    public Double getNearestDistance() {
        Double min = null;
        for (FreeNearstOrderDistanceRecord r : stateStorage.getNearestDistances()) {
            // Null distances are skipped: [5.2, null, 3.1] gives 3.1, and no distances at all give
            // null.
            if (r.getDistance() != null && (min == null || r.getDistance() < min)) min = r.getDistance();
        }
        return min;
    }

    public int getNearbyPredvarCount() { return stateStorage.getNearbyPredvarCount(); }

    // ---- photo inspection ----

    /**
     * Asks the server about the photo inspection and keeps the reply; the client state at this
     * moment is saved, so the inspection screen can return to it.
     */
    public PacketClientStateAddInfoPhotoOsmotrResponse getAddInfoPhoto() {
        // Saved before the request, so it is replaced even when the request fails.
        savedState = new SavedState(clientState.getState(), clientState.getSubState());
        try {
            photoOsmotrResponse = request(new PacketClientStateAddInfoRequest(PacketClientStateAddInfoRequest.TYPE_PHOTOOSMOTR),
                    PacketClientStateAddInfoPhotoOsmotrResponse.class);
        } catch (ServerException e) {
            log.warn("photo inspection info", e);
            // On failure the previous stored reply is kept, but null is returned.
            return null;
        }
        return photoOsmotrResponse;
    }

    public PacketClientStateAddInfoPhotoOsmotrResponse getPhotoOsmotrResponse() { return photoOsmotrResponse; }

    public AbstractPacketSimpleResponse getAddInfoCredit() {
        try {
            return request(new PacketClientStateAddInfoRequest(PacketClientStateAddInfoRequest.TYPE_CREDIT), AbstractPacketSimpleResponse.class);
        } catch (ServerException e) {
            log.warn("credit info", e);
            return null;
        }
    }

    /**
     * Takes the promised payment; a failure comes back as an unsuccessful reply with its reason.
     */
    public AbstractPacketSimpleResponse getCreditInfo() {
        try {
            return request(new PacketClientStateAddInfoRequest(PacketClientStateAddInfoRequest.TYPE_CREDIT_TAKE), AbstractPacketSimpleResponse.class);
        } catch (ServerException e) {
            // The exception's message becomes the reason, e.g. "no connection to the server".
            return new AbstractPacketSimpleResponse(false, e.getMessage());
        }
    }

    public AbstractPacketSimpleResponse takeDelayPhotoosmotr(boolean delay) throws ServerException {
        return request(new PacketTakeDelayPhotoosmotrRequest(delay), AbstractPacketSimpleResponse.class);
    }

    public OsmotrExtras getOsmotrExtras() { return osmotrExtras; }

    public boolean startPhotoUpload(List<Integer> sizes) {
        try {
            return request(new PacketFirstOsmotrRequest(sizes), AbstractPacketSimpleResponse.class).isSuccessful();
        } catch (ServerException e) {
            log.warn("photo upload start", e);
            return false;
        }
    }

    /**
     * Waits for the write but ignores whether it succeeded; no reply is awaited.
     */
    public void sendPhotoPart(byte[] data, int partIdx, int photoIdx) { send(new PacketPhotoPartRequest(photoIdx, partIdx, data)); }

    public boolean finishPhotoUpload(int totalBytes) {
        try {
            return request(new PacketFinishOsmotrRequest(totalBytes), AbstractPacketSimpleResponse.class).isSuccessful();
        } catch (ServerException e) {
            log.warn("photo upload finish", e);
            return false;
        }
    }
}
