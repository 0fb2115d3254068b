// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.GetTransportInfo (Cling is not
// served): the GetTransportInfo action of a renderer's AVTransport service, sent as SOAP by the control
// point; its answer reaches received().
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

public abstract class GetTransportInfo extends ActionCallback {

    public GetTransportInfo(Service service) {
        super(new ActionInvocation(service, "GetTransportInfo"));
        actionInvocation.setInput("InstanceID", 0);
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, new TransportInfo(
            TransportState.valueOrCustomOf(invocation.getOutput("CurrentTransportState"))));
    }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
