// Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback (Cling is not served): runs one
// action invocation through a control point, blocking, and reports success or failure.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;
    private ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    @Override
    public void run() {
        if (controlPoint == null) {
            throw new IllegalStateException("Callback must be executed through a ControlPoint");
        }
        controlPoint.execute(this);
    }

    public abstract void success(ActionInvocation invocation);

    /** operation is null when no HTTP response came. */
    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
