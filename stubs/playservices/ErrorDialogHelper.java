/* Stand-in for Play services' error-resolution helper (play-services-base, an AAR not on the class path): the fields the app reads. */
package playservices;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

public class ErrorDialogHelper {
    public final AtomicReference<Object> resolvingError = new AtomicReference<>();
    public ApiManager apiManager;

    /** The api manager whose handler takes message 3 once Play services is updated. */
    public static class ApiManager {
        public Handler handler;
    }
}
