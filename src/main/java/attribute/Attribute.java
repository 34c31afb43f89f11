/*
 * Key, type and value triple used as the base for typed attributes. Key and type must be non-null,
 * while the value may be null. Each subclass fixes the type string.
 */
package attribute;

public abstract class Attribute {
	protected String key;
	protected String type;
	protected Object value;
	
	protected Attribute(String key, String type, Object value) {
		if (key == null || type == null) {
			throw new IllegalArgumentException("null key or type for attribute");
		}
		this.key = key;
		this.type = type;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "{key = " + key + ", type = " + type + ", value = " + value + "}";
	}
}
