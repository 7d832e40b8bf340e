package unnamed;

/**
 * Gives the context its source holds: a registrar's context (kind 1) or a factory's instance (kind 0).
 */
public final class ContextProvider implements Provider {
    public final Provider source;
    public final int kind;

    public ContextProvider(Provider source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return source.get();
    }
}
