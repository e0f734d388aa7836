// Stand-in for the JPush SDK (can't be had here): answer to an alias/tags request (code 0 = set).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
