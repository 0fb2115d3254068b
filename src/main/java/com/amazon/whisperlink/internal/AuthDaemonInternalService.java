/*
 * Lets local applications request, check and revoke auth tokens, and read current auth levels.
 * Each RPC forwards to the shared AuthenticationData instance passed in at construction. getToken
 * and getTokenForInternalRoute also pass the calling application's id, resolved from the transport
 * of the call in progress. The description limits access to local callers.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.Map;

import org.apache.b.c.e;
import org.apache.b.i;
import org.apache.b.j;

public class AuthDaemonInternalService extends DefaultSystemService implements AuthDaemonInternal.Iface {
    public static final Description SERVICE_DESCRIPTION = new Description();
    AuthenticationData authData;

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.in";
        // Only the sid and a LOCAL access level are set; the other description fields keep their
        // defaults.
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.LOCAL.getValue();
    }

    public AuthDaemonInternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    public Object getProcessorImpl() {
        return this;
    }

    public j createProcessor() {
        return new AuthDaemonInternal.Processor<>(this);
    }

    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    /**
     * Token requests are tied to the caller's application id, so the result depends on which
     * transport carried the call.
     */
    public AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) throws i, AuthorizationException {
        return this.authData.getTokenForDevice(serviceDescription, authenticator, useManualApproval, getApplicationId());
    }

    public AuthToken getTokenForInternalRoute(Description serviceDescription) throws i, AuthorizationException {
        return this.authData.getTokenForInternalRoute(serviceDescription, getApplicationId());
    }

    public AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) throws i {
        return this.authData.checkToken(token, sid, otherDevice, serviceVersion);
    }

    /**
     * Returns whatever AuthenticationData reports for the revocation, keyed only by the other
     * device's id string.
     */
    public boolean revokeToken(String otherDevice) throws i {
        return this.authData.revokeToken(otherDevice);
    }

    /**
     * Returns a map from string keys to integer levels, exactly as AuthenticationData builds it.
     */
    public Map<String, Integer> getCurrentAuths() throws i {
        return this.authData.getCurrentLevels();
    }

    /**
     * Resolves the caller's id in a fixed order. A WhisperLink transport yields the peer's app id.
     * No transport, or the object-cache transport used for in-process calls, yields this
     * platform's own app id. Any other transport type leaves the id null, and that null is passed
     * on to AuthenticationData.
     */
    private String getApplicationId() {
        String applicationIdentifier = null;
        e trans = WPServer.getCurrentTransport();
        if (trans instanceof TWhisperLinkTransport) {
            applicationIdentifier = ((TWhisperLinkTransport) trans).getPeerAppId();
        } else if (trans == null || (trans instanceof TWpObjectCacheTransport)) {
            applicationIdentifier = PlatformCoreManager.getPlatform().getAppId();
        }
        return applicationIdentifier;
    }
}
