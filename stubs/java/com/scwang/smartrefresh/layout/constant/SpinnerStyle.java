// Stand-in for SmartRefreshLayout 1.x SpinnerStyle (not served by any registry): only the members this app calls.
package com.scwang.smartrefresh.layout.constant;

/**
 * How a header or footer moves: Translate moves it along with the content.
 */
public enum SpinnerStyle {
    Translate
}
