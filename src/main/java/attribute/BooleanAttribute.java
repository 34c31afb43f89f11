/*
 * Attribute of type "boolean" holding the given Boolean.
 */
package attribute;

public class BooleanAttribute extends Attribute {
	public BooleanAttribute(String key, Boolean value) {
		super(key, "boolean", value);
	}
}
