// Stand-in for SmartRefreshLayout 1.x RefreshHeader (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.api;

/**
 * The view shown above the content while pulling down to refresh.
 */
public interface RefreshHeader extends RefreshInternal {
}
