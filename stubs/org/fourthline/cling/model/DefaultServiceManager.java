// Stand-in for Cling's org.fourthline.cling.model.DefaultServiceManager (Cling is not served): ties a local
// service to its implementing class.
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

public class DefaultServiceManager<T> {

    private final LocalService<T> service;
    private final Class<T> serviceClass;

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }
}
