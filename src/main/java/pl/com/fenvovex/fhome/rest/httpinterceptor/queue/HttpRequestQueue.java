package pl.com.fenvovex.fhome.rest.httpinterceptor.queue;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Named FIFO of waiting requests. The running flag is set while one of its requests executes.
 */
public class HttpRequestQueue<T> {

    private final String name;
    private final Queue<T> queue = new LinkedList<>();
    private boolean running;

    public HttpRequestQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(T element) {
        queue.add(element);
    }

    /**
     * Returns null when the queue is empty.
     */
    public T poll() {
        return queue.poll();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
