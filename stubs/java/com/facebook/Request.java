// Stand-in for the Facebook SDK's Request: nothing is sent; each callback gets no user and an
// empty Response.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            if (request.callback != null) {
                request.callback.onCompleted(null, new Response());
            }
        }
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
