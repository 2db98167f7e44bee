/*
 * Forwards success and failure to a wrapped listener and ignores both when that listener is null.
 * Sessions subclass it to override success, turning a CloudResponse into a typed result while
 * inheriting the forwarding of failures.
 */
package pl.minebex.websocketcloudclient.operation;

public class OperationResultAdapter<V> implements OperationResultListener<V> {
    private OperationResultListener listener;

    public OperationResultAdapter(OperationResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void success(V object) {
        // The field is read once, so the null check and the call use the same reference.
        OperationResultListener resultListener = this.listener;
        if (resultListener != null) {
            resultListener.success(object);
        }
    }
    @Override
    public void failure(Throwable error) {
        OperationResultListener resultListener = this.listener;
        if (resultListener != null) {
            resultListener.failure(error);
        }
    }
}
