/*
 * Process-wide request queue with one instance. addHttpReq puts requests into inQueue. Each
 * entry() call starts at most one of them on its own thread, and that thread moves the request to
 * outQueue once it has loaded. The same call then hands back one finished request, if any.
 */
package net.dravonia.app;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * HTTP Request Queue
 */
public class HttpQueue {
    private static HttpQueue singleton=new HttpQueue();

    Queue<HttpReq> inQueue=new ConcurrentLinkedQueue<HttpReq>();

    Queue<HttpReq> outQueue=new ConcurrentLinkedQueue<HttpReq>();


    /**
     * A private Constructor prevents any other class from instantiating.
     */
    private HttpQueue(){}


    /** Static 'instance' method
     * @return Instance
     */
    public static HttpQueue getInstance(){
        return singleton;
    }


    public boolean addHttpReq(HttpReq e) {
        // At 100 waiting requests new ones are refused, and putHttpRequest then returns 0.
        if(inQueue.size()<100){
            inQueue.add(e);
            return true;
        }
        Log.e("HttpQueue","Http-Queue is full!");
        return false;
    }

    public HttpReq entry() {
        final HttpReq in = inQueue.poll();
        if(in!=null){

            // The delay sleeps the thread calling entry(), not the worker; an interruption just
            // ends the wait early.
            if(in.delay>0){
                try{
                    Thread.sleep(in.delay);
                } catch( InterruptedException e ) {
                }
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    in.loadDataFromUrl();
                    outQueue.add(in);
                }
            });
            thread.start();
        }
        HttpReq out=null;
        try {
        // The request returned can come from an earlier call; it is null when nothing has finished
        // yet.
        out=outQueue.poll();
        }
        catch(Exception e){
            Log.d("HttpQueue",e.toString());
        }
        return out;
    }
}
