package unnamed;

/**
 * Gives a new object made of the values of its five sources on each get().
 */
public final class MultiProvider implements Provider {
    public final Provider[] sources;
    public final int kind;

    public MultiProvider(Provider first, Provider second, Provider third, Provider fourth, Provider fifth, int kind) {
        this.sources = new Provider[] {first, second, third, fourth, fifth};
        this.kind = kind;
    }

    @Override
    public Object get() {
        return Providers.values(sources);
    }
}
