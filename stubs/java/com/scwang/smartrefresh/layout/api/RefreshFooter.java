// Stand-in for SmartRefreshLayout 1.x RefreshFooter (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.api;

/**
 * The view shown below the content while loading more.
 */
public interface RefreshFooter extends RefreshInternal {

    /**
     * @return whether the footer shows a no-more-data state
     */
    boolean setNoMoreData(boolean noMoreData);
}
