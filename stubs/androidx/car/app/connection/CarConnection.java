// Stand-in for AndroidX car-app's CarConnection (androidx.car.app is on Google's Maven only, which is
// not reachable here). A car head unit is a device, so this is a plain stand-in: the connection type
// it reports is "not connected".
package androidx.car.app.connection;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CarConnection {

    public static final int CONNECTION_TYPE_NOT_CONNECTED = 0;

    private final MutableLiveData<Integer> type = new MutableLiveData<>(CONNECTION_TYPE_NOT_CONNECTED);

    public CarConnection(Context context) {
    }

    public LiveData<Integer> getType() {
        return type;
    }
}
