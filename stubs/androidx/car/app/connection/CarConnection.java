// Stand-in for AndroidX car-app's CarConnection (androidx.car.app is on Google's Maven only, which is
// not reachable here). The car head unit is a host program, so this is a plain stand-in: it reports the
// connection type that the host sets. A run sets it with the system property `tubio.car.connection`
// (read when a CarConnection is made; 2 = connected through Android Auto, 0 = not connected, the
// default); a test or host calls setConnectionType, which every observer of getType() sees.
package androidx.car.app.connection;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CarConnection {

    public static final int CONNECTION_TYPE_NOT_CONNECTED = 0;
    public static final int CONNECTION_TYPE_PROJECTION = 2;

    // One head unit per process: every CarConnection reports the same type.
    private static final MutableLiveData<Integer> type = new MutableLiveData<>(CONNECTION_TYPE_NOT_CONNECTED);

    public CarConnection(Context context) {
        String setting = System.getProperty("tubio.car.connection");
        if (setting != null) {
            type.setValue(Integer.valueOf(setting.trim()));
        }
    }

    public LiveData<Integer> getType() {
        return type;
    }

    /** The head unit connects (CONNECTION_TYPE_PROJECTION) or goes away; call on the main thread. */
    public static void setConnectionType(int connectionType) {
        type.setValue(connectionType);
    }
}
