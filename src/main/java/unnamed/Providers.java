package unnamed;

public final class Providers {
    private Providers() {}

    // The source's value is computed on the first get() and kept from then on.
    public static DoubleCheckedLazy doubleCheck(Provider source) {
        return new DoubleCheckedLazy(source);
    }
}
