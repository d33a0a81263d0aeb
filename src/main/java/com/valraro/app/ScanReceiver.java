/*
 * Broadcast receiver bound to one action. It reads the scanned text from the first listed extra
 * key that holds a string and asks the printer plugin for the scanner trust and sender. A scan
 * rated "app" is only reported as a scanFlagged event with its length capped at 512. Other scans
 * are emitted with a barcode type read from extraKey.
 */
package com.valraro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.List;

/**
 * Receives scanner broadcasts for the configured action and forwards the
 * scanned content to {@link ValraroPrinterPlugin}.
 */
public final class ScanReceiver extends BroadcastReceiver {
  public final ValraroPrinterPlugin plugin;
  public final String action;
  public final List keys;
  public final String extraKey;

  public ScanReceiver(
    ValraroPrinterPlugin plugin,
    String action,
    List keys,
    String extraKey
  ) {
    this.plugin = plugin;
    this.action = action;
    this.keys = keys;
    this.extraKey = extraKey;
  }

  @Override
  public final void onReceive(
    Context context,
    Intent intent
  ) {
    if (intent == null || !action.equals(intent.getAction())) return;
    String trust = ValraroPrinterPlugin.resolveScannerTrust(plugin, this);
    String sender = ValraroPrinterPlugin.resolveScanSender(plugin, this);
    String content = null;
    // Keys are tried in list order, so an earlier key wins. A broadcast carrying none of them is
    // dropped.
    for (int i = 0; i < keys.size(); i++) {
      content = ValraroPrinterPlugin.readStringExtra(intent, (String) keys.get(i));
      if (content != null) break;
    }
    if (content == null) return;
    if ("app".equals(trust)) {
      // Scans with trust "app" are reported without their content.
      JSObject event = new JSObject();
      event.put("trust", trust);
      event.put("sender", sender);
      event.put("length", Math.min(512, content.length()));
      plugin.notifyListeners("scanFlagged", event);
      return;
    }
    // An empty extraKey means no type is read, and the type is an empty string.
    String barcodeType = extraKey.isEmpty()
      ? ""
      : ValraroPrinterPlugin.readStringExtra(intent, this.extraKey);
    if (barcodeType == null && !extraKey.isEmpty()) {
      // The type may be sent as an int extra instead of a string.
      try {
        // A missing int extra yields "-1"; if the int read throws, the type becomes an empty
        // string.
        barcodeType = String.valueOf(intent.getIntExtra(this.extraKey, -1));
      } catch (RuntimeException ignored) {
        barcodeType = "";
      }
    }
    ValraroPrinterPlugin.emitScan(plugin, content, barcodeType, trust, sender);
  }
}
