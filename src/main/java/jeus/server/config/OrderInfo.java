/*
 * Holds the ordering directive of one observer: its query, a position, and a numeric order. The
 * constructor accepts a position only when it is null, "absolute", "relative", or starts with
 * "before:" or "after:", and throws IllegalArgumentException otherwise. A null order becomes
 * Integer.MAX_VALUE, the same default the Order annotation uses. The position tests return false
 * for a null position, and getBefore and getAfter return the query named after the prefix.
 * getDepth counts the query's segments.
 */
package jeus.server.config;

/**
 * Represents order information object.
 */
class OrderInfo {
    private String query;
    private String position;
    private int order;
    
    OrderInfo(String query, String position, Integer order) {
        // Validation runs before any field is set, so for example position "first" fails without
        // producing a half-built object.
        validate(query, position);
        
        this.query = query;
        this.position = position;
        if(order == null) {
            this.order = Integer.MAX_VALUE;
        } else {
            this.order = order;
        }
    }
    
    private void validate(String query, String position) {
        if(position == null) {
            return;
        }
        
        if(position.equals("absolute")) {
            return;
        }
        
        if(position.equals("relative")) {
            return;
        }
        
        if(position.startsWith("before:")) {
            return;
        }
        
        if(position.startsWith("after:")) {
            return;
        }
        
        throw new IllegalArgumentException("Invalid position [" + position + "] for " + query);
    }
    
    /** Returns query of this oboserver. */
    public String getQuery() {
        return query;
    }
    
    /** Test whether query is set. */
    public boolean hasQuery() {
        return Utils.hasText(query);
    }
    
    /** Returns position. */
    public String getPosition() {
        return position;
    }
    
    /** Tests whether is absolute. */
    public boolean isAbsolute() {
        if(position == null) {
            return false;
        }
        
        return position.equals("absolute");
    }
    
    /** Tests whether is relative. */
    public boolean isRelative() {
        if(position == null) {
            return false;
        }
        
        return position.equals("relative");
    }
    
    /** Tests whether is before. */
    public boolean isBefore() {
        if(position == null) {
            return false;
        }
        
        return position.startsWith("before:");
    }
    
    /** Returns query before current query. */
    public String getBefore() {
        // For "before:server.pool" this returns "server.pool"; "before:" alone gives the empty
        // string.
        if(isBefore()) {
            return position.substring("before:".length());
        }
        
        return null;
    }
    
    /** Tests whether is after. */
    public boolean isAfter() {
        if(position == null) {
            return false;
        }
        
        return position.startsWith("after:");
    }
    
    /** Returns query after current query. */
    public String getAfter() {
        if(isAfter()) {
            return position.substring("after:".length());
        }
        
        return null;
    }
    
    /** Returns order. */
    public int getOrder() {
        return order;
    }
    
    /** Returns depth of observer query. */
    public int getDepth() {
        return getDotCount(query);
    }

    /**
     * Counts the tokens from Utils.split but skips "_this_" and tokens starting with "{?"; if the
     * split gives [pool, {?name}, min, _this_], the depth is 2, and a null query gives 0.
     */
    static int getDotCount(String query) {
        if(query == null) {
            return 0;
        }
        
        String[] tokens = Utils.split(query);
        
        int count = 0;
        
        for (String token : tokens) {
            if(token.equals("_this_")) {
                continue;
            }
            
            if(token.startsWith("{?")) {
                continue;
            }
            
            count ++;
        }
        
        return count;
    }
}
