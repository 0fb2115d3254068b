// Stand-in for Cling's org.fourthline.cling.model.meta.LocalService (Cling is not served): a service this app
// would offer, implemented by a class of type T.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.DefaultServiceManager;

public class LocalService<T> {

    private final Class<T> implementation;
    private DefaultServiceManager<T> manager;

    public LocalService(Class<T> implementation) {
        this.implementation = implementation;
    }

    public void setManager(DefaultServiceManager<T> manager) {
        this.manager = manager;
    }
}
