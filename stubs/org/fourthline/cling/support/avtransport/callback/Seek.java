// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Seek (Cling is not served): the Seek action
// of a renderer's AVTransport service, sent as SOAP by the control point.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Seek extends ActionCallback {

    public Seek(Service service, String relativeTimeTarget) {
        super(new ActionInvocation(service, "Seek"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Unit", "REL_TIME");
        actionInvocation.setInput("Target", relativeTimeTarget);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
