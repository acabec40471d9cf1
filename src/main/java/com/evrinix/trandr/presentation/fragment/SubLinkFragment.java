/*
 * Tab fragment base whose subclasses show a link page and reset a badge.
 */
package com.evrinix.trandr.presentation.fragment;

public abstract class SubLinkFragment extends TabLayoutFragment {
    abstract void showLinkPage(int count);
    abstract void resetBadge();
}
