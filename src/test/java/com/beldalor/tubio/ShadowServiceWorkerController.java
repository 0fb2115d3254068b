package com.beldalor.tubio;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The WebView engine's part that Robolectric lacks: its ServiceWorkerController throws. This one keeps the
 * client the app sets, so a run or test can hand service-worker requests to it as the engine would.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    static ServiceWorkerClient client;

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            client = serviceWorkerClient;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
