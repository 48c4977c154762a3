package cloud.torviria.mohamedkastali;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A weak reference, so a held binder does not keep the service alive. get() can return
        // null once the service is collected.
        serviceRef = new WeakReference<T>(service);
    }
}
