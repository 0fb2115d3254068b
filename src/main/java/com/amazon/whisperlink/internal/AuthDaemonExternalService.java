/*
 * Exposes the external authorization endpoint that remote devices call to have themselves
 * authorized. A static description sets the service id, access to all callers, external
 * encryption, a requirement for device connection info, and protocol version 5. The processor
 * created for the RPC layer dispatches incoming calls back to this object. authDevice passes the
 * request to the shared AuthenticationData together with the transport of the current call.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.b.c.e;
import org.apache.b.i;
import org.apache.b.j;

public class AuthDaemonExternalService extends DefaultSystemService implements AuthDaemonExternal.Iface {
    public static final Description SERVICE_DESCRIPTION = new Description();
    public static final long WAIT_TIME = 0;
    AuthenticationData authData;

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.ex";
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
        SERVICE_DESCRIPTION.security = Security.EXTERNAL_ENCRYPTION.getValue();
        SERVICE_DESCRIPTION.flags = Flags.REQUIRE_DEVICE_CONN_INFO.getValue();
        // Current and minimum supported versions are both 5, so only peers speaking version 5 of
        // this service are accepted.
        SERVICE_DESCRIPTION.setVersion(((short) 5));
        SERVICE_DESCRIPTION.setMinSupportedVersion(((short) 5));
    }

    public AuthDaemonExternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    public Object getProcessorImpl() {
        return this;
    }

    public j createProcessor() {
        return new AuthDaemonExternal.Processor<>(this);
    }

    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    /**
     * In-process calls through the object-cache transport are refused; every other current
     * transport must be a TWhisperLinkTransport, because it is cast to that type and handed to
     * authorize with a literal 0 wait time.
     */
    public ReturnAuthParameters authDevice(AuthParameters params, Device device) throws i, AuthorizationException, EncryptionException {
        e trans = WPServer.getCurrentTransport();
        if (trans instanceof TWpObjectCacheTransport) {
            throw new i("Should not be calling authorizeDevice internally!");
        }
        ReturnAuthParameters retParams = this.authData.authorize(params, device, 0L, (TWhisperLinkTransport) trans);
        return retParams;
    }
}
