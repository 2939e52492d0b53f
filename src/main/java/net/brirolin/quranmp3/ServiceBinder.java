/*
 * Holds the service only weakly; serviceReference.get() returns null once the service has been
 * collected, so callers check the result before use.
 */
package net.brirolin.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. Clients read the service through serviceReference; the
 * reference is weak, so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
