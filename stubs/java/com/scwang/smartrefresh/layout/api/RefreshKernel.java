// Stand-in for SmartRefreshLayout 1.x RefreshKernel (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.api;

/**
 * Handed to a header or footer when the layout has measured it.
 */
public interface RefreshKernel {
}
