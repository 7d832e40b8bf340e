package unnamed;

public final class Providers {
    private Providers() {}

    // The source's value is computed on the first get() and kept from then on.
    public static DoubleCheckedLazy doubleCheck(Provider source) {
        return new DoubleCheckedLazy(source);
    }

    // A new object made of the sources' current values, in order.
    static Object[] values(Provider... sources) {
        Object[] values = new Object[sources.length];
        for (int i = 0; i < sources.length; i++) {
            values[i] = sources[i].get();
        }
        return values;
    }
}
