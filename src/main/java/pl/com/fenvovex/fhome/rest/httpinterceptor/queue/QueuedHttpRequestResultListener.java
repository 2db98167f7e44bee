package pl.com.fenvovex.fhome.rest.httpinterceptor.queue;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Listener for results of queued network requests.
 * @see pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper
 */
public interface QueuedHttpRequestResultListener<T extends ResponseBody> {

    /**
     * Called with the server response before the queue moves on.
     */
    void onResponse(Call<T> call, Response<T> response);

    /**
     * Called when an executed call fails or is cancelled. Calls cancelled while still waiting in a
     * queue get neither callback.
     */
    void onFailure(Call<T> call, Throwable t);

    /**
     * Called with a response delivered as a String.
     */
    void onStringResponse(HttpRequestWrapper<T> callWrapper, String response);
}
