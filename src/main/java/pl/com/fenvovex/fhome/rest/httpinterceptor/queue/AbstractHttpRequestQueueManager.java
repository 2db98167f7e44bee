/*
 * Runs HTTP calls one at a time per RequestType: each type owns one queue, guarded by that queue's
 * running flag. addCall enqueues a call and starts work when the queue is idle. proceed takes the
 * oldest waiting call, cancels every other waiting call, and passes the one it took to the
 * subclass's executeRequest. The subclass must call checkQueueState when that call ends, which
 * either starts the next waiting call or clears the running flag.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.queue;

import android.util.Log;

import java.util.EnumMap;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper;
import pl.com.fenvovex.fhome.rest.httpinterceptor.RequestType;

public abstract class AbstractHttpRequestQueueManager<T extends ResponseBody> {

    private final String TAG = AbstractHttpRequestQueueManager.class.getSimpleName();

    /**
     * Filled in the constructor with an empty queue for every RequestType, so the lookup in
     * addCall finds a queue for any type.
     */
    private final EnumMap<RequestType, HttpRequestQueue<QueueHttpRequestWrapper<T>>> callMap;

    protected AbstractHttpRequestQueueManager() {
        this.callMap = new EnumMap<>(RequestType.class);
        for (RequestType type : RequestType.values()) {
            this.callMap.put(type, new HttpRequestQueue<QueueHttpRequestWrapper<T>>(type.name()));
        }
    }

    public void addCall(HttpRequestWrapper<T> wrapper, QueuedHttpRequestResultListener<T> listener, RequestType type) {
        Log.d(TAG, String.format("adding call to queue. url=%s, type=%s", wrapper.getCall().request().url(), type));
        HttpRequestQueue<QueueHttpRequestWrapper<T>> queue = callMap.get(type);
        queue.add(new QueueHttpRequestWrapper<>(wrapper, listener));
        callMap.put(type, queue);
        if (!queue.isRunning())
            proceed(queue);
    }

    protected void checkQueueState(HttpRequestQueue<QueueHttpRequestWrapper<T>> queue) {
        if (!queue.isEmpty())
            proceed(queue);
        else
            queue.setRunning(false);
    }

    /**
     * Example: while A runs, B, C and D are added. When A ends, checkQueueState finds three
     * entries, so proceed runs B and cancels C and D, whose listeners are not called here.
     */
    private void proceed(HttpRequestQueue<QueueHttpRequestWrapper<T>> queue) {
        // block executing
        queue.setRunning(true);
        // fetch first element
        QueueHttpRequestWrapper wrapper = queue.poll();
        Log.d(TAG, String.format("queue proceed. name=%s, call url=%s", queue.getName(), wrapper.getRequestWrapper().getCall().request().url()));
        // all others remove from queue
        cancelRequests(queue);
        // Set again because cancelRequests clears the flag before returning.
        queue.setRunning(true);
        // proceed of executing
        executeRequest(wrapper, queue);
    }

    private void cancelRequests(HttpRequestQueue<QueueHttpRequestWrapper<T>> queue) {
        while (!queue.isEmpty()) {
            queue.poll().getRequestWrapper().getCall().cancel();
        }
        queue.setRunning(false);
    }

    /**
     * Implementations must finish by calling checkQueueState; otherwise the flag stays set and
     * later calls only pile up.
     */
    protected abstract void executeRequest(QueueHttpRequestWrapper<T> wrapper, HttpRequestQueue<QueueHttpRequestWrapper<T>> queue);

    protected class QueueHttpRequestWrapper<K extends T> {

        private final HttpRequestWrapper<T> requestWrapper;
        private final QueuedHttpRequestResultListener<K> requestResultListener;

        public QueueHttpRequestWrapper(HttpRequestWrapper<T> requestWrapper,
                                       QueuedHttpRequestResultListener<K> requestResultListener) {
            this.requestWrapper = requestWrapper;
            this.requestResultListener = requestResultListener;
        }

        public QueuedHttpRequestResultListener<K> getRequestResultListener() {
            return requestResultListener;
        }

        public HttpRequestWrapper<T> getRequestWrapper() {
            return requestWrapper;
        }
    }
}
