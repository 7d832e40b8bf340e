package unnamed;

/**
 * Gives a new activity binding on each get(): the activity its first source gives, with the values
 * of the other three.
 */
public final class ActivityProvider implements Provider {
    public final Provider[] sources;
    public final int kind;

    public ActivityProvider(Provider activity, Provider second, Provider third, Provider fourth, int kind) {
        this.sources = new Provider[] {activity, second, third, fourth};
        this.kind = kind;
    }

    @Override
    public Object get() {
        return Providers.values(sources);
    }
}
