package unnamed;

/**
 * The module's factories: each get() makes a new instance of the object it names. These objects
 * carry nothing but their identity, which the component's scoped providers keep.
 */
public final class AppModule {
    public static final Provider contextFactory = Object::new;
    public static final Provider scopeFactory = Object::new;
    public static final Provider activityFactory = Object::new;
    public static final Provider registrarFactory = Object::new;
    public static final Provider bindingFactory = Object::new;
    public static final Provider compositeFactory = Object::new;

    private AppModule() {}
}
