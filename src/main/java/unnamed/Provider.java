package unnamed;

/**
 * Gives an instance of what it stands for.
 */
public interface Provider {
    Object get();
}
