package xyz.drameto.pigeon.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the scheme interceptors and dispatchers; the plugin appends their registration to init().
 */
public class SchemeManager {
    protected final InterceptorChain mInterceptorChain = new InterceptorChain();
    protected final Map<String, SchemeDispatcher> mDispatchers = new HashMap<String, SchemeDispatcher>();

    public SchemeManager() {
        // init() is empty here. The plugin writes the registration calls into it, so every new
        // manager runs them.
        init();
    }

    private void init() {
    }

    public void addDispatcher(String path, SchemeDispatcher dispatcher) {
        // A second dispatcher for the same path replaces the first.
        mDispatchers.put(path, dispatcher);
    }
}
