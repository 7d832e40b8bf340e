package unnamed;

/**
 * Gives a new object on each get(), made of the values of its seven sources in order.
 */
public final class ChainedProvider implements Provider {
    public final Provider[] sources;

    public ChainedProvider(Provider registrar, Provider binding, Provider composite, Provider activity,
            Provider context, Provider second, Provider third) {
        this.sources = new Provider[] {registrar, binding, composite, activity, context, second, third};
    }

    @Override
    public Object get() {
        return Providers.values(sources);
    }
}
