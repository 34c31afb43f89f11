package attribute;

/**
 * Handle on the attributes service that SdkManager.createAttributesManager gives out.
 */
public interface AttributesManager {
}
