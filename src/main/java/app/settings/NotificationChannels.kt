/*
 * Registers the app's two notification channels on Android 8.0 and later, after removing two older
 * channel ids. createChannels is the only public entry point, and it does nothing on earlier
 * versions, where NotificationChannel does not exist. Channel ids, names and descriptions come
 * from string resources, so a different id yields a new channel rather than changing an existing
 * one.
 */
package app.settings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.resources.StringRes

object NotificationChannels {

    /**
     * Channel ids that are deleted whenever the system still has them.
     */
    private val legacyChannelIds = arrayOf(
        "limetaxi_drver_notification_channel_id203",
        "limetaxi_driver_notification_wo_show_badge_channel_id203"
    )

    private fun createDriverChannel(context: Context) {
        val mainChannelId = context.getString(StringRes.driverChannelId)
        val mainChannelName = context.getString(StringRes.driverChannelName)
        val mainChannelDesc = context.getString(StringRes.driverChannelDescription)


        val DNChannel = NotificationChannel(
            mainChannelId,
            mainChannelName,
            // Уровень важности
            NotificationManager.IMPORTANCE_DEFAULT
        ).also {
            it.description = mainChannelDesc
        }

        // Регистрируем канал в системе
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)!!

        // Creating a channel whose id already exists does not change its importance; only its name
        // and description may be updated.
        notificationManager.createNotificationChannel(DNChannel)
    }

    private fun createSilentChannel(context: Context) {
        val mainChannelId = context.getString(StringRes.silentChannelId)
        val mainChannelName = context.getString(StringRes.silentChannelName)
        val mainChannelDesc = context.getString(StringRes.silentChannelDescription)


        // IMPORTANCE_LOW posts without sound; with the badge turned off, these notifications also
        // add no launcher dot.
        val DNChannel = NotificationChannel(
            mainChannelId,
            mainChannelName,
            // Уровень важности
            NotificationManager.IMPORTANCE_LOW
        ).also {
            it.description = mainChannelDesc
            it.setShowBadge(false) // Убираем значок бейджа
        }

        // Регистрируем канал в системе
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)!!

        notificationManager.createNotificationChannel(DNChannel)
    }

    private fun deleteLegacyChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        for (channelId in legacyChannelIds) {
            // getNotificationChannel returns null for unknown ids, so only channels that are still
            // present get deleted.
            if (nm!!.getNotificationChannel(channelId) != null) {
                nm.deleteNotificationChannel(channelId)
            }
        }
    }

    fun createChannels(context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            deleteLegacyChannels(context)
            createSilentChannel(context)
            createDriverChannel(context)
        }
    }


}
