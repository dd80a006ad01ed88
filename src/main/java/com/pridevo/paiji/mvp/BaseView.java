/*
 * What every screen offers its presenter: a short message, and whether the screen can still take
 * results, so that late callbacks are dropped once it is finishing or destroyed.
 */
package com.pridevo.paiji.mvp;

public interface BaseView {
    void toast(String msg);
    boolean isAlive();
}
