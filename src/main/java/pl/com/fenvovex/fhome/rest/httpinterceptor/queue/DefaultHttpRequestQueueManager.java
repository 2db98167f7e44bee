/*
 * Singleton queue manager that runs each dequeued call asynchronously through Retrofit's enqueue.
 * On response or failure, it first hands the result to that call's listener and then calls
 * checkQueueState, so the queue moves on or goes idle.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.queue;

import android.util.Log;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DefaultHttpRequestQueueManager<K extends ResponseBody> extends AbstractHttpRequestQueueManager<K> {

    /**
     * Created eagerly as a raw type; every caller of instance() shares this object and therefore
     * the same per-type queues.
     */
    private static final DefaultHttpRequestQueueManager INSTANCE = new DefaultHttpRequestQueueManager();

    private final String TAG = DefaultHttpRequestQueueManager.class.getSimpleName();

    private DefaultHttpRequestQueueManager() {
    }

    public static DefaultHttpRequestQueueManager instance() {
        return INSTANCE;
    }

    @Override
    protected void executeRequest(QueueHttpRequestWrapper<K> wrapper, final HttpRequestQueue<QueueHttpRequestWrapper<K>> queue) {
        final QueuedHttpRequestResultListener<K> resultListener = wrapper.getRequestResultListener();
        wrapper.getRequestWrapper().getCall().enqueue(new Callback<K>() {
            @Override
            public void onResponse(Call<K> call, Response<K> response) {
                Log.d(TAG, "queue call onResponse");
                resultListener.onResponse(call, response);
                // Runs after the listener, so the next call starts only once the listener has
                // returned.
                checkQueueState(queue);
            }

            @Override
            public void onFailure(Call<K> call, Throwable t) {
                Log.e(TAG, "queue call onFailure");
                resultListener.onFailure(call, t);
                checkQueueState(queue);
            }
        });
    }
}
