/*
 * Records one configuration edit as a tree node: a query path, the previous, edited and run-time
 * values, an add/remove/modify action, and a result. Observers build the tree with addChildChange.
 * getResult derives a node's result from its children, or from its three values, the first time it
 * is asked, and caches it. getDetails and toString render the tree recursively. The constructors
 * compose query strings as parent.child, with an optional "#postfix".
 */
package jeus.server.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 작성된 AdminConfig 의 수정사항을 저장하는 객체
 * 각각의 Observer 들은 발생한 변화를 이 객체로 구성하여 전달한다.
 */
public class ConfigurationChange implements Serializable {
    private static final long serialVersionUID = 3192431941158626600L;

    /**
     * previousValue and editedValue hold the value before and after the edit; getResult compares
     * both against resultValue when no child decides the result.
     */
    private Object previousValue = null;
    private Object editedValue = null;
    private Object resultValue = null; //means the actual value of run-time

    private String query; //전체 query
    private RESULT result = null;
    /**
     * Package-private and created lazily; stays null until a child is added or getChildChanges is
     * called.
     */
    List<ConfigurationChange> childChanges = null;
    private Exception failedException = null;

    //add or remove (default:modify)
    private ACTION action = ACTION.MODIFY;
    private boolean hasPending;

    /**
     * PARTIALLY_ACTIVATED marks a mix of activated and pending children, or a run-time value
     * matching neither the previous nor the edited value.
     */
    public enum RESULT {
        EMPTY, FAILED, ACTIVATED, PENDING, PARTIALLY_ACTIVATED;

        public boolean isActivated() {
            return this == ACTIVATED;
        }

        public boolean isPartiallyActivated() {
            return this == PARTIALLY_ACTIVATED;
        }

        public boolean isPending() {
            return this == PENDING;
        }
    }

    public enum ACTION {ADD, REMOVE, MODIFY, UNKONW}

    public ConfigurationChange(String query) {
        this.query = query;
    }

    public ConfigurationChange(String query, ACTION action) {
        this.query = query;
        this.action = action;
    }

    /**
     * Set only by the postfix constructors; for the other constructors both stay null, and
     * getStandardQuery and getPostfix return null.
     */
    private String standardQuery;
    private String postfix;

    /**
     * The boolean only separates this signature from (parentQuery, query) and is never read.
     * Example: query "a.b" with postfix "s1" gives "a.b#s1", while standardQuery keeps "a.b".
     */
    public ConfigurationChange(String query, String postfix, boolean post) {
        standardQuery = query;
        this.postfix = postfix;

        this.query = standardQuery + "#" + postfix;
    }

    /*
    * query is the query of the lower level;
    * the full query becomes [parentQuery].[query]
    * */
    public ConfigurationChange(String parentQuery, String query) {
        this.query = parentQuery + "." + query;
    }

    /**
     * Example: parent "c", query "x" and postfix "s1" give standardQuery "c.x" and query "c.x#s1".
     */
    public ConfigurationChange(String parentQuery, String query, String postfix) {
        standardQuery = parentQuery + "." + query;
        this.postfix = postfix;

        this.query = standardQuery + "#" + postfix;
    }

    /**
     * The factories set result directly, so getResult returns it without looking at children or
     * values.
     */
    public static ConfigurationChange getEmptyRootConfigurationChange(String type) {
        ConfigurationChange change = new ConfigurationChange(type);
        change.result = RESULT.EMPTY;

        return change;
    }

    public static ConfigurationChange getFailedRootConfigurationChange(String type, Exception failedException) {
        ConfigurationChange change = new ConfigurationChange(type);
        change.result = RESULT.FAILED;
        change.failedException = failedException;

        return change;
    }

    public static ConfigurationChange getPendingConfigurationChange(String query) {
        ConfigurationChange change = new ConfigurationChange(query);
        change.result = RESULT.PENDING;

        return change;
    }

    public static ConfigurationChange getActivatedConfigurationChange(String query) {
        ConfigurationChange change = new ConfigurationChange(query);
        change.result = RESULT.ACTIVATED;

        return change;
    }

    public void addChildChange(ConfigurationChange achange) {
        if (childChanges == null) {
            childChanges = new ArrayList<ConfigurationChange>();
        }
        childChanges.add(achange);
    }

    public void removeChildChange(ConfigurationChange childChange) {
        if (childChanges != null) {
            childChanges.remove(childChange);
        }
    }

    /**
     * Never returns null and returns the live list, so callers that add to or remove from it
     * change this node.
     */
    public List<ConfigurationChange> getChildChanges() {
        if (childChanges == null) {
            childChanges = new ArrayList<ConfigurationChange>();
        }
        return childChanges;
    }

    /**
     * Compares full query strings, including any "#postfix", and returns the first match or null.
     */
    public ConfigurationChange getChildChange(String query) {
        for (ConfigurationChange childChange : getChildChanges()) {
            if (childChange.getQuery().equals(query)) {
                return childChange;
            }
        }

        return null;
    }

    /**
     * Clears the cached result so the next getResult recomputes it from the current children and
     * values.
     */
    public void resetResult() {
        result = null;
    }

    public void setFailed() {
        this.result = RESULT.FAILED;
    }

    public void setActivated() {
        this.result = RESULT.ACTIVATED;
    }

    public void setActivated(Object before, Object after, Object resultValue) {
        this.result = RESULT.ACTIVATED;
        setValues(before, after, resultValue);
    }

    public void setPending() {
        this.result = RESULT.PENDING;
    }

    public void setPending(Object before, Object after, Object resultValue) {
        this.result = RESULT.PENDING;
        setValues(before, after, resultValue);
    }

    /**
     * Child results fold left to right, and null results are skipped. ACTIVATED after PENDING, or
     * the reverse, yields PARTIALLY_ACTIVATED and stops the loop; a PARTIALLY_ACTIVATED child also
     * stops it. An EMPTY child stops the loop, but it only counts when nothing came before it.
     * FAILED children match no branch and are ignored. Example: ACTIVATED, ACTIVATED, PENDING
     * gives PARTIALLY_ACTIVATED.
     */
    public RESULT getResult() {
        if (result == null) {
            RESULT tempResult = null;
            for (ConfigurationChange oneChange : getChildChanges()) {
                if (oneChange.getResult() == null)
                    continue;

                if (oneChange.getResult().equals(RESULT.ACTIVATED)) {
                    if (tempResult == null || tempResult.equals(RESULT.ACTIVATED) || tempResult.equals(RESULT.EMPTY)) {
                        tempResult = RESULT.ACTIVATED;
                    } else if (tempResult.equals(RESULT.PENDING) || tempResult.equals(RESULT.PARTIALLY_ACTIVATED)) {
                        tempResult = RESULT.PARTIALLY_ACTIVATED;
                        break;
                    }
                } else if (oneChange.getResult().equals(RESULT.PENDING)) {
                    if (tempResult == null || tempResult.equals(RESULT.PENDING) || tempResult.equals(RESULT.EMPTY)) {
                        tempResult = RESULT.PENDING;
                    } else if (tempResult.equals(RESULT.ACTIVATED) || tempResult.equals(RESULT.PARTIALLY_ACTIVATED)) {
                        tempResult = RESULT.PARTIALLY_ACTIVATED;
                        break;
                    }
                } else if (oneChange.getResult().equals(RESULT.PARTIALLY_ACTIVATED)) {
                    tempResult = RESULT.PARTIALLY_ACTIVATED;
                    break;
                } else if (oneChange.getResult().equals(RESULT.EMPTY)) {
                    if (tempResult == null) {
                        tempResult = RESULT.EMPTY;
                    }
                    break;
                }
            }

            // Leaf fallback, used only when all three values are set. Example: previous 5, edited
            // 10, result 5 gives PENDING; result 10 gives ACTIVATED; result 7 gives
            // PARTIALLY_ACTIVATED. Equality with previous is checked first, so an edit to the same
            // value reads as PENDING.
            if (tempResult == null && previousValue != null && editedValue != null && resultValue != null) {
                if (previousValue.equals(resultValue))
                    tempResult = RESULT.PENDING;
                else if (editedValue.equals(resultValue))
                    tempResult = RESULT.ACTIVATED;
                else {
                    tempResult = RESULT.PARTIALLY_ACTIVATED;
                }
            }
            // Cached even when children are added later; only resetResult forces a recomputation.
            result = tempResult;
        }
        // A node with no decisive children and incomplete values stays null, prints its query and
        // values to standard output on every call, and returns null.
        if (result == null) {
            System.out.println("something is wrong : " + query + " (p :" + previousValue + ", e: " + editedValue + ", r : " + resultValue + ")");
        }
        return result;
    }

    public String getQuery() {
        return query;
    }

    public String getStandardQuery() {
        return standardQuery;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setValues(Object before, Object after, Object result) {
        this.previousValue = before;
        this.editedValue = after;
        this.resultValue = result;
    }

    /**
     * Calls getResult on the source, which may compute and cache it there, and shares the source's
     * child list object rather than copying it.
     */
    public void setValues(ConfigurationChange source) {
        this.previousValue = source.getPreviousValue();
        this.editedValue = source.getEditedValue();
        this.resultValue = source.getResultValue();
        this.result = source.getResult();
        this.childChanges = source.getChildChanges();
    }

    public void setAddAction() {
        action = ACTION.ADD;
    }

    public void setRemoveAction() {
        action = ACTION.REMOVE;
    }


    public Object getResultValue() {
        return resultValue;
    }

    private Object getPreviousValue() {
        return previousValue;
    }

    private Object getEditedValue() {
        return editedValue;
    }

    public ACTION getAction() {
        return action;
    }

    @Override
    public String toString() {
        // One line per node in depth-first order with no indentation; calling getResult here can
        // compute and cache results across the tree.
        StringBuilder builder = new StringBuilder(getQuery() + " : " + getResult() + "\n");
        for (ConfigurationChange child : getChildChanges()) {
            builder.append(child.toString());
        }

        return builder.toString();
    }

    public String getDetails() {
        String query = getQuery();
        assert query != null;

        // An empty query or one starting with "." is shown with "domain" in front, so the root
        // reads as "domain".
        if (query.isEmpty())
            query = "domain";
        else if (query.startsWith("."))
            query = "domain" + query;

        RESULT result = getResult();
        StringBuilder builder = new StringBuilder(query + " : " + result);

        // A failed node prints only its cause messages; its children and values are not rendered.
        if (result == RESULT.FAILED) {
            builder.append(getFailedReason());
            return builder.toString();
        }

        List<ConfigurationChange> childs = getChildChanges();
        if (childs.size() == 0 && getServerTag() != null) {
            builder.append(" - " + getServerTag());
        }
        builder.append(" \n");

        // A leaf prints its three values if any of them is set; a node with children prints each
        // child's details instead, recursively.
        if (childs.size() == 0 && hasValue()) {
            builder.append("  previous value : ").append(previousValue);
            builder.append(", edited value : ").append(editedValue);
            builder.append(", result value : ").append(resultValue).append(" \n");
        } else {
            for (ConfigurationChange child : getChildChanges()) {
                builder.append(child.getDetails());
            }
        }

        return builder.toString();
    }

    /**
     * Walks the cause chain starting from the exception's cause, so the exception's own message is
     * not included. The first two causes go on plain lines and later ones get "  Cause By".
     * Example: causes m1, m2, m3 give "\nm1\nm2\n  Cause Bym3".
     */
    public String getFailedReason() {
        if(failedException == null) return "";

        StringBuilder builder = new StringBuilder();
        int count = 0;
        Throwable cause = failedException.getCause();
        while (cause != null) {
            String message = cause.getMessage();
            if (count++ > 1) {
                builder.append("\n  Cause By" + message);
            } else {
                builder.append("\n" + message);
            }
            cause = cause.getCause();
        }

        return builder.toString();
    }

    private boolean hasValue() {
        return previousValue != null || editedValue != null || resultValue != null;
    }

    public String getServerTag() {
        return serverTag;
    }

    public void setServerTag(String serverTag) {
        this.serverTag = serverTag;
    }

    public void setHasPending(boolean value) {
        this.hasPending = value;
    }

    public boolean getHasPending() {
        return this.hasPending;
    }

    /**
     * Read by getDetails, which appends it after the result of a node without children.
     */
    private String serverTag;
}
