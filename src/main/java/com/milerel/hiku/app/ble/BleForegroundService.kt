package com.milerel.hiku.app.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.milerel.hiku.app.R

/**
 * Lightweight foreground service to keep BLE connections alive in the background.
 *
 * A foreground service with a persistent notification keeps the process
 * from being suspended while a BLE device is connected.
 *
 * The service itself does no BLE work.
 */
class BleForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "ble_keepalive"
        private const val NOTIF_ID = 9527

        fun start(context: Context) {
            val intent = Intent(context, BleForegroundService::class.java)
            try {
                // startForegroundService requires a prompt startForeground call, which onCreate
                // makes.
                context.startForegroundService(intent)
            } catch (_: Exception) {
                // Starting the service may fail; ignored
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BleForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Done in onCreate so it runs once per instance, before any start command.
        startForeground(NOTIF_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a kill the system recreates the service, and onCreate shows the notification
        // again.
        return START_STICKY // restart if killed
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // An existing channel is left as is, so repeated creates change nothing.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "BLE Connection", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps BLE device connected in background"
                setShowBadge(false)
            },
        )
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Hiku")
            .setContentText("Device connected")
            .setSmallIcon(R.drawable.ic_bell)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }
}
