// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.GetPositionInfo (Cling is not
// served): the GetPositionInfo action of a renderer's AVTransport service, sent as SOAP by the control point;
// its answer reaches received().
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        super(new ActionInvocation(service, "GetPositionInfo"));
        actionInvocation.setInput("InstanceID", 0);
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, new PositionInfo(invocation.getOutput("Track"), invocation.getOutput("TrackDuration"),
            invocation.getOutput("TrackMetaData"), invocation.getOutput("TrackURI"), invocation.getOutput("RelTime"),
            invocation.getOutput("AbsTime")));
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
