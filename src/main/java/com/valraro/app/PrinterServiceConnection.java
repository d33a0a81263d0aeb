/*
 * Bridges an Android service binding to ValraroPrinterPlugin. The binder is stored before the
 * latch is counted down, so a thread waiting on the latch finds it already set.
 */
package com.valraro.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

/** ServiceConnection : store the Binder on the plugin and release the latch once connected. */
public final class PrinterServiceConnection implements ServiceConnection {
    public final ValraroPrinterPlugin plugin;
    public final CountDownLatch latch;

    public PrinterServiceConnection(ValraroPrinterPlugin plugin, CountDownLatch latch) {
        this.plugin = plugin;
        this.latch = latch;
    }
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ValraroPrinterPlugin.setServiceBinder(this.plugin, service);
        this.latch.countDown();
    }
    /**
     * Clears the binder but leaves the latch alone, so only a connection ever releases a waiting
     * thread.
     */
    @Override public final void onServiceDisconnected(ComponentName name) { ValraroPrinterPlugin.setServiceBinder(this.plugin, null); }
}
