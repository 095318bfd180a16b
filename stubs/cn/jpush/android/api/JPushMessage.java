/*
 * Stand-in for JPushMessage of the JPush Android client (not served by any registry here): the
 * result of a tag or alias operation, carried as a Serializable extra.
 */
package cn.jpush.android.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class JPushMessage implements Serializable {
    private final int errorCode;
    private final String alias;
    private final HashSet<String> tags;

    JPushMessage(int errorCode, String alias, Set<String> tags) {
        this.errorCode = errorCode;
        this.alias = alias;
        this.tags = tags == null ? null : new HashSet<String>(tags);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }
}
