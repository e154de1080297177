package d.a;

/**
 * Stand-in for the injection library's provider interface (its obfuscated name is kept, as the
 * app's injectors call it): provides a value.
 */
public interface a<T> {

    T get();

}
