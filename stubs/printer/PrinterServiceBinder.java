/* Stand-in for the device's built-in receipt printer service (a bound service on POS terminals): keeps the bytes it is sent. */
package printer;

import android.os.Binder;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;

/** Answers the print transaction (code 1: label, receipt bytes) with the count of bytes taken. */
public class PrinterServiceBinder extends Binder {
    public static final String DESCRIPTOR = "com.valraro.app.IReceiptPrinter";
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public String lastLabel;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) return false;
        data.enforceInterface(DESCRIPTOR);
        lastLabel = data.readString();
        byte[] bytes = data.createByteArray();
        synchronized (received) {
            received.write(bytes, 0, bytes.length);
        }
        reply.writeNoException();
        reply.writeInt(bytes.length);
        return true;
    }
}
