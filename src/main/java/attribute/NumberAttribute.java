/*
 * Attribute of type "number" holding the given Number.
 */
package attribute;

public class NumberAttribute extends Attribute {
	public NumberAttribute(String key, Number value) {
		super(key, "number", value);
	}
}
