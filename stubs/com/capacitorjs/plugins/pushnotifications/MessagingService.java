/* Stand-in for the Capacitor push-notifications plugin's MessagingService (a Firebase messaging service, not served here): a Service that turns the MESSAGING_EVENT intent into onMessageReceived. */
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hands the message to the push plugin's web listeners; the plugin is not part of this build. */
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    /** Hands a new registration token to the push plugin; the plugin is not part of this build. */
    public void onNewToken(String token) {}
}
