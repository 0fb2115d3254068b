// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Stop (Cling is not served): the Stop action
// of a renderer's AVTransport service, sent as SOAP by the control point.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(new ActionInvocation(service, "Stop"));
        actionInvocation.setInput("InstanceID", 0);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
