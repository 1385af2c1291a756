/*
 * Holds one change: the query of the changed entry and its old and new values, set once in the
 * constructor and then read only through the getters.
 */
package jeus.server.config.observer;

public class Modify {
    private String query;
    private Object oldValue;
    private Object newValue;
    public Modify(String query, Object oldValue, Object newValue) {
        this.query = query;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getQuery() {
        return query;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * Renders a brace-wrapped block with one indented line each for query, old and new; the values
     * go through StringBuilder.append, so a null prints as "null".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{").append("\n");
        builder.append("   ").append("query : ").append(getQuery()).append(",\n");
        builder.append("   ").append("old : ").append(getOldValue()).append(",\n");
        builder.append("   ").append("new : ").append(getNewValue()).append("\n");
        builder.append("}");
        return builder.toString();
    }
}
