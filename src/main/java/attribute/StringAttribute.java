/*
 * Attribute of type "string" holding the given text.
 */
package attribute;

public class StringAttribute extends Attribute {
	public StringAttribute(String key, String value) {
		super(key, "string", value);
	}
}
