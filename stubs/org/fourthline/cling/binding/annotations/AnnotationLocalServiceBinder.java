// Stand-in for Cling's org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder (Cling is not
// served): makes the local service of an implementing class.
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.model.meta.LocalService;

public class AnnotationLocalServiceBinder {

    public <T> LocalService<T> read(Class<T> serviceClass) {
        return new LocalService<>(serviceClass);
    }
}
