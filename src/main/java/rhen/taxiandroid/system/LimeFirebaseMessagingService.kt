/*
 * Receives Firebase Cloud Messaging messages, logs their sender, data and notification body, and
 * opens frmFcmMessage with up to four known data fields copied as string extras. Every message
 * opens that activity, even one without data, and then the application's siren is stopped. A
 * refreshed push token is passed to Session.sendFcmToken.
 */
package rhen.taxiandroid.system

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmFcmMessage

class LimeFirebaseMessagingService : FirebaseMessagingService() {

    companion object

    private val log = LoggerFactory.getLogger(LimeFirebaseMessagingService::class.java)

    /**
     * Вызывается, когда сообщение получено.
     *
     * @param remoteMessage Объект, представляющий сообщение.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        log.info("From: " + remoteMessage.from)

        // Проверка наличия полезных данных в сообщении
        if (remoteMessage.data.size > 0) {
            log.info("Message data payload: " + remoteMessage.data)
            shortLivedTask()
        }

        // Вывести текст уведомления в лог
        if (remoteMessage.notification != null) {
            log.info("Message Notification Body: " + remoteMessage.notification?.body)
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
        // than from an activity.
        val sendIntent = Intent(this, frmFcmMessage::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Only the payload, body, title and payloadtype keys are forwarded. Any other data key is
        // ignored, and an absent key simply gives no extra.
        for (name in remoteMessage.data.keys) {
            when (name) {
                "payload" -> {
                    sendIntent.putExtra(name, remoteMessage.data[name])
                }
                "body" -> {
                    sendIntent.putExtra(name, remoteMessage.data[name])
                }
                "title" -> {
                    sendIntent.putExtra(name, remoteMessage.data[name])
                }
                "payloadtype" -> {
                    sendIntent.putExtra(name, remoteMessage.data[name])
                }
            }
        }
        startActivity(sendIntent)
        // The siren is stopped after startActivity returns, so it stops on every received message.
        TaxiApplication.instance.soundPlayer.stopSiren()
    }

    /**
     * A new push token goes to the dispatch server (when it differs from the one sent last).
     */
    override fun onNewToken(token: String) {
        log.info("Refreshed token: $token")
        Session.sendFcmToken(token)
    }

    private fun shortLivedTask() {
        log.info("Short lived task is done.")
    }

}
