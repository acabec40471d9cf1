// Stand-in for SmartRefreshLayout 1.x RefreshLayout (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.api;

/**
 * The refresh layout as its headers, footers and listeners see it.
 */
public interface RefreshLayout {
}
