package unnamed;

/**
 * Gives a new scope object on each get(): the registrar's value with the two objects of its scope.
 */
public final class ScopedProvider implements Provider {
    public final Provider registrar;
    public final Provider first;
    public final Provider second;
    public final int kind;

    public ScopedProvider(Provider registrar, Provider first, Provider second, int kind) {
        this.registrar = registrar;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return Providers.values(registrar, first, second);
    }
}
