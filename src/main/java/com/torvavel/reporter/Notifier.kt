package com.torvavel.reporter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows a reported payment as a local notification.
 *
 * The PendingIntent explicitly targets MainActivity.
 */
class Notifier(private val context: Context) {

  /**
   * Creating a channel whose id already exists does not duplicate it, so this can run for every
   * Notifier.
   */
  init {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.channel_name),
        NotificationManager.IMPORTANCE_HIGH,
      ).apply { description = context.getString(R.string.channel_description) },
    )
  }

  fun show(text: NotificationText) {
    // The same id is used as the PendingIntent request code below.
    val notificationId = nextId()

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_report)
      .setContentTitle(text.title)
      .setContentText(text.body)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)

    // The request code is the notification id so each notification keeps its own PendingIntent.
    // With a shared code, FLAG_UPDATE_CURRENT would overwrite the route extra of notifications
    // already shown.
    text.route?.let { route ->
      val open = PendingIntent.getActivity(
        context,
        notificationId,
        Intent(context, MainActivity::class.java)
          .putExtra(MainActivity.EXTRA_ROUTE, route)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      builder.setContentIntent(open)
    }

    // On newer Android versions, notify() can throw when the permission is missing. Without this
    // catch the call would crash.
    try {
      NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    } catch (e: SecurityException) {
      // POST_NOTIFICATIONS was denied; nothing is shown.
    }
  }

  private fun nextId(): Int = IDS.incrementAndGet()

  private companion object {
    const val CHANNEL_ID = "payments"
    /**
     * Seeded from the clock, not zero, so that notification ids from one process life are unlikely to collide with
     * those of an earlier one: a notification without a tag is identified by its id, and notify() replaces any
     * notification with the same id.
     */
    private val IDS = AtomicInteger((System.currentTimeMillis() % 1000000L).toInt())
  }
}
