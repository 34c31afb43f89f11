/*
 * Builds a SQL WHERE clause from conditions joined by AND. Numbers and booleans are written
 * straight into the text, and any other value is bound as a ? placeholder whose string form is
 * collected in order. For example, and("id", "=", 5) followed by and("name", "=", "x") gives id =
 * 5 AND name = ? with args [x].
 */
package app.database;

import java.util.LinkedList;
import java.util.List;

public class WhereClause {
    private StringBuilder clause = new StringBuilder();

    private List<String> args = new LinkedList<String>();

    public WhereClause() {
    }

    /**
     * Appends a where condition to the where clause builder.
     */
    protected void appendCondition(String clauseMode, String name, String operator, Object value) {
        // The mode word joins each new condition to the ones before it; the first condition gets
        // no joining word.
        if (clause.length() > 0) {
            clause.append(" ");
            clause.append(clauseMode);
            clause.append(" ");
        }
        clause.append(name);
        clause.append(" ");

        // A null value cannot be compared with an operator, so = becomes is null and every other
        // operator becomes is not null.
        if (value == null) {
            if (operator.equals("=")) {
                clause.append("is null");
            } else {
                clause.append("is not null");
            }
        } else {
            clause.append(operator);
            clause.append(" ");

            Class cls = value.getClass();
            if (Byte.class.equals(cls) || byte.class.equals(cls) || Short.class.equals(cls) || short.class.equals(cls) || Integer.class.equals(cls) || int.class.equals(cls)
                    || Long.class.equals(cls) || long.class.equals(cls) || Float.class.equals(cls) || float.class.equals(cls) || Double.class.equals(cls) || double.class.equals(cls)) {
                // Numeric values are inlined using String.valueOf, so 2.5 is written as 2.5.
                clause.append(String.valueOf(value));
            } else if (Boolean.class.equals(cls) || boolean.class.equals(cls)) {
                // Booleans are inlined as 1 or 0, matching how insert and update store them.
                clause.append((Boolean) value ? "1" : "0");
            } else {
                // Everything else, strings included, is bound as its String.valueOf form, keeping
                // placeholder order equal to condition order.
                clause.append("?");
                args.add(String.valueOf(value));
            }
        }
    }

    /**
     * Adds an and condition.
     */
    public void and(String name, String operator, Object value) {
        appendCondition("AND", name, operator, value);
    }

    /**
     * Returns the clause.
     */
    public String getClause() {
        return clause.toString();
    }

    /**
     * Returns the args, or null if there are none.
     */
    public String[] getArgs() {
        // Returns null rather than an empty array when every value was inlined or no condition was
        // added.
        if (args.isEmpty()) {
            return null;
        }

        return args.toArray(new String[args.size()]);
    }

}
