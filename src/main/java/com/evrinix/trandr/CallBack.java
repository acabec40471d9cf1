/*
 * One method, process(), that takes nothing and returns nothing.
 */
package com.evrinix.trandr;

public interface CallBack {
    void process();
}
