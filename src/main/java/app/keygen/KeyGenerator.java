package app.keygen;

/**
 * Default value of the database key generator setting.
 */
public interface KeyGenerator {
}
