package xyz.drameto.pigeon.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The interceptors of SchemeManager, in the order of their indexes.
 */
public class InterceptorChain {
    protected final List<SchemeInterceptor> mInterceptors = new ArrayList<SchemeInterceptor>();

    /**
     * Puts the interceptor at index, or at the end when the chain is shorter.
     */
    public void addInterceptorAtIndex(int index, SchemeInterceptor interceptor) {
        // Math.min keeps add() from throwing past the end: index 5 into a chain of two lands at
        // position 2. A negative index still throws.
        mInterceptors.add(Math.min(index, mInterceptors.size()), interceptor);
    }
}
