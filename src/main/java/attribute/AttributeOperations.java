/*
 * Names the two attribute operations: update and delete.
 */
package attribute;

public interface AttributeOperations {
    public enum Operation {
	updateAttributes,
	deleteAttributes
    }

}
