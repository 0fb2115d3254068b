// Stand-in for Cling's org.fourthline.cling.support.connectionmanager.ConnectionManagerService (Cling is not
// served): the ConnectionManager service class of the app's local device, which the stand-in does not serve.
package org.fourthline.cling.support.connectionmanager;

public class ConnectionManagerService {
}
