/*
 * Records a connection status change as boxed Integer codes, the new one and the one before it,
 * plus an optional CloudError. All three fields are final and set only by the constructors.
 */
package pl.com.fenvovex.fhome.db.event;

import pl.minebex.websocketcloudclient.CloudError;

public class NetworkConnectionStatusChangeEvent {
    private final Integer status;
    private final Integer previousStatus;
    private final CloudError cloudError;

    /**
     * Form for changes without a cloud error; getCloudError then returns null.
     */
    public NetworkConnectionStatusChangeEvent(Integer status, Integer previousStatus) {
        this.status = status;
        this.previousStatus = previousStatus;
        cloudError = null;
    }

    /**
     * The argument order differs from the two-argument form: the error sits between the new status
     * and the previous status.
     */
    public NetworkConnectionStatusChangeEvent(Integer status, CloudError cloudError, Integer previousStatus) {
        this.status = status;
        this.cloudError = cloudError;
        this.previousStatus = previousStatus;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getPreviousStatus() {
        return previousStatus;
    }

    public CloudError getCloudError() {
        return cloudError;
    }
}
