/*
 * Stand-in for the routable link router (com.usepropeller.routable), which no registry serves.
 * Written from this app's calls: formats such as "event/close/:close_url" are mapped to callbacks,
 * and open(url) runs the callback of the format that the url matches, with the url's values for
 * the ":name" segments as params.
 */
package com.usepropeller.routable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Router {

    public interface RouterCallback {
        void run(Map<String, String> params);
    }

    public static class RouteNotFoundException extends RuntimeException {
        public RouteNotFoundException(String message) {
            super(message);
        }
    }

    private static final Router sSharedRouter = new Router();

    private final Map<String, RouterCallback> mRoutes = new LinkedHashMap<String, RouterCallback>();
    private Context mContext;

    public static Router sharedRouter() {
        return sSharedRouter;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public synchronized void map(String format, RouterCallback callback) {
        mRoutes.put(format, callback);
    }

    /**
     * Runs the callback of the matching format. Where several formats match, the one with the
     * most literal segments wins, so "event/action/buttons/:a/:b" beats "event/action/:a/:b".
     */
    public void open(String url) {
        String[] parts = segments(url);
        RouterCallback best = null;
        Map<String, String> bestParams = null;
        int bestLiterals = -1;
        synchronized (this) {
            for (Map.Entry<String, RouterCallback> route : mRoutes.entrySet()) {
                String[] formatParts = segments(route.getKey());
                if (formatParts.length != parts.length) {
                    continue;
                }
                Map<String, String> params = new HashMap<String, String>();
                int literals = 0;
                for (int i = 0; i < parts.length && params != null; i++) {
                    if (formatParts[i].startsWith(":")) {
                        params.put(formatParts[i].substring(1), parts[i]);
                    } else if (formatParts[i].equals(parts[i])) {
                        literals++;
                    } else {
                        params = null;
                    }
                }
                if (params != null && literals > bestLiterals) {
                    best = route.getValue();
                    bestParams = params;
                    bestLiterals = literals;
                }
            }
        }
        if (best == null) {
            throw new RouteNotFoundException("No route found for url " + url);
        }
        best.run(bestParams);
    }

    public void openExternal(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static String[] segments(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.split("/", -1);
    }
}
