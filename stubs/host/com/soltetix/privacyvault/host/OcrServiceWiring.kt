// Host wiring for the app's isolated bound service (OcrWorkerService) on Robolectric, which stands
// in for the device's ActivityManager. Robolectric 4.18.1 shadows bindService but not
// Context.bindIsolatedService, which there reaches a null ActivityManager and returns false. This
// shadow of ContextImpl (Robolectric's ShadowContextImpl plus that one call) does what the device
// does: each isolated bind gets a fresh service instance (a device starts a fresh isolated
// process), the connection gets its onBind binder on the given executor, and unbindService calls
// onUnbind and onDestroy. Calls cross a parcel, as between two processes, so a descriptor the
// client closes after sending stays open for the service. The host and the tests turn it on with
// shadows=com.soltetix.privacyvault.host.OcrServiceWiring (robolectric.properties or @Config).
package com.soltetix.privacyvault.host

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = "android.app.ContextImpl")
class OcrServiceWiring : ShadowContextImpl() {
    private val bound = HashMap<ServiceConnection, Pair<Service, Intent>>()

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected fun bindIsolatedService(service: Intent, flags: Int, instanceName: String, executor: Executor, connection: ServiceConnection): Boolean {
        val component = service.component ?: throw IllegalArgumentException("Service Intent must be explicit: $service")
        val type = Class.forName(component.className, true, javaClass.classLoader).asSubclass(Service::class.java)
        val instance = Robolectric.buildService(type, service).get()
        instance.onCreate()
        val binder = instance.onBind(service)
        bound[connection] = instance to service
        executor.execute {
            if (binder == null) connection.onNullBinding(component) else connection.onServiceConnected(component, OtherProcess(binder))
        }
        return true
    }

    @Implementation
    override fun unbindService(connection: ServiceConnection) {
        val (instance, intent) = bound.remove(connection) ?: return super.unbindService(connection)
        instance.onUnbind(intent)
        instance.onDestroy()
    }

    /** Hands each call on as a parcel, so no local interface is shared across the boundary. */
    private class OtherProcess(private val target: IBinder) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = target.transact(code, data, reply, flags)
    }
}
