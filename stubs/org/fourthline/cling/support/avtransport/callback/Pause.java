// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Pause (Cling is not served): the Pause action
// of a renderer's AVTransport service, sent as SOAP by the control point.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        super(new ActionInvocation(service, "Pause"));
        actionInvocation.setInput("InstanceID", 0);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
