package app.encryption;

/**
 * Default value of the database encryption provider setting.
 */
public interface EncryptionProvider {
}
