/*
 * Fields only: four cache a value once, the others hold the registrar and the scoped provider.
 */
package unnamed;

/**
 * The providers that FcmRegistrar.buildComponent wires together.
 */
public final class ServiceComponent {
    public DoubleCheckedLazy appContext;
    public FcmRegistrar registrar;
    public DoubleCheckedLazy bindingRef;
    public ScopedProvider scoped;
    public DoubleCheckedLazy composite;
    public DoubleCheckedLazy service;
}
