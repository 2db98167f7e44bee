/*
 * Callback pair through which an operation reports its result or the error that ended it.
 */
package pl.minebex.websocketcloudclient.operation;

public interface OperationResultListener<Response> {
    public void success(Response response);
    public void failure(Throwable error);
}
