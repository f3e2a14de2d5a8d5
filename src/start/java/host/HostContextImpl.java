/*
 * The host's part of bindService under Robolectric: the system would create the bound service,
 * call its onBind with the caller's intent and hand the binder to the connection; Robolectric only
 * hands a binder set beforehand, so this shadow does what the system does.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
	/** The running services, one for each class, as the system keeps them. */
	public static final Map<String, Service> services = new HashMap<>();
	private static final Map<ServiceConnection, Intent> bindings = new HashMap<>();

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName name = intent.getComponent();
		Service service = services.get(name.getClassName());
		try {
			if (service == null) {
				service = Robolectric.buildService(
						Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
				services.put(name.getClassName(), service);
			}
		} catch (ClassNotFoundException e) {
			return false;
		}
		final IBinder binder = service.onBind(intent);
		bindings.put(conn, intent);
		new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(name, binder));
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		Intent intent = bindings.remove(conn);
		if (intent == null) {
			throw new IllegalArgumentException("Service not registered: " + conn);
		}
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service != null
				&& bindings.values().stream().noneMatch(i -> i.getComponent().getClassName().equals(name))) {
			service.onUnbind(intent);
			service.onDestroy();
			services.remove(name);
		}
	}

	/** Forgets every service; each test starts with a fresh host. */
	public static void reset() {
		services.clear();
		bindings.clear();
	}
}
