/*
 * Attribute of type "date" storing formatDate text, or "null".
 */
package attribute;

import java.util.Date;

import app.log.DateUtils;

public class DateAttribute extends Attribute {
	public DateAttribute(String key, Date value) {
		super(key, "date", DateUtils.formatDate(value));
	}
}
