package unnamed;

/**
 * Binds a registrar to its scope; each get() gives a new binding of the two values.
 */
public final class Binding implements Provider {
    public FcmRegistrar registrar;
    public ScopedProvider scoped;

    @Override
    public Object get() {
        return Providers.values(registrar, scoped);
    }
}
