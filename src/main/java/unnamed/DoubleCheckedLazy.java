/*
 * Caches the first value its source gives: get() checks a sentinel without locking and again under
 * the lock, so callers racing on the first get() run the source only once.
 */
package unnamed;

/**
 * Computes its source's value once, safely across threads, and gives that one instance after.
 */
public final class DoubleCheckedLazy implements Provider {
    /**
     * A sentinel rather than null, so a null result still counts as computed.
     */
    private static final Object UNSET = new Object();

    private volatile Provider source;
    private volatile Object instance = UNSET;

    public DoubleCheckedLazy(Provider source) {
        this.source = source;
    }

    @Override
    public Object get() {
        Object result = instance;
        if (result == UNSET) {
            synchronized (this) {
                result = instance;
                if (result == UNSET) {
                    result = source.get();
                    instance = result;
                    source = null;
                }
            }
        }
        return result;
    }
}
