/*
 * Runs requests on a fixed pool of worker threads and tracks the running ones by tag. addRequest
 * cancels any request already held under the same tag, links the new request to this client and
 * starts it. The request removes its own entry through finishRequest when it succeeds, fails or is
 * cancelled.
 */
package com.renmera.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HTTPClient {

	private Executor executor;
	
	private Map<String, Request> requests;
	
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpThread #" + mCount.getAndIncrement());
            // Threads are named with a counter starting at 1 and run one step below normal
            // priority.
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    };
    
    public HTTPClient(int maxConcurrentThreads) {
    	
    	requests = new HashMap<String, Request>();
    	executor = Executors.newFixedThreadPool(maxConcurrentThreads, sThreadFactory);
    }
    
    public void addRequest(Request r) {
    	cancel(r.getTag());
    	
    	r.setClient(this);
    	
    	requests.put(r.getTag(), r);
    	
    	r.executeOnExecutor(executor);
    }
    
    public void cancel(String tag) {
    	if (requests.containsKey(tag)) {
    		Request r = requests.get(tag);
    		
    		r.cancel(true);
    	}
    }
    
    public void cancelAll() {
    	
        for (Request r : requests.values()) {
        	r.cancel(true);
        }
        
        requests.clear();
        
    }
    
    void finishRequest(String tag) {
    	requests.remove(tag);
    }

    public boolean isRequestRunning(String tag) {
        Request r = requests.get(tag);

        if (r != null) {
            // Zeroing the progress timestamp lets the next progress update reach the listener
            // without waiting out the throttle interval.
            r.resetUpdateProgressTime();
        }

        return r != null && !r.isCancelled();
    }

}
