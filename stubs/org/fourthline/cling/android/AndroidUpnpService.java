// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (Cling is not served): what the binder
// of an AndroidUpnpServiceImpl gives its clients.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
