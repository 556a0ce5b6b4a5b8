/*
 * Serves one static ServiceWorkerController whose settings just store and return each value; cache
 * mode starts at 0, not Android's LOAD_DEFAULT.
 */
package com.eg.appshell.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric, having no
 * WebView provider, lacks: ServiceWorkerController.getInstance() would throw. Registered in
 * robolectric.properties. It keeps the settings that DWebView gives service workers; none runs.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            private int cacheMode;
            private boolean allowContentAccess;
            private boolean allowFileAccess;
            private boolean blockNetworkLoads;

            @Override
            public void setCacheMode(int mode) {
                cacheMode = mode;
            }

            @Override
            public int getCacheMode() {
                return cacheMode;
            }

            @Override
            public void setAllowContentAccess(boolean allow) {
                allowContentAccess = allow;
            }

            @Override
            public boolean getAllowContentAccess() {
                return allowContentAccess;
            }

            @Override
            public void setAllowFileAccess(boolean allow) {
                allowFileAccess = allow;
            }

            @Override
            public boolean getAllowFileAccess() {
                return allowFileAccess;
            }

            @Override
            public void setBlockNetworkLoads(boolean flag) {
                blockNetworkLoads = flag;
            }

            @Override
            public boolean getBlockNetworkLoads() {
                return blockNetworkLoads;
            }
        };

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        // The client is dropped, so nothing ever reaches its shouldInterceptRequest.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
