package b;

/**
 * Stand-in for the injection library's members-injector interface (its obfuscated name is kept,
 * as the app's injectors implement it): injects the fields of an instance.
 */
public interface a<T> {

    void a(T instance);

}
