/*
 * Single-method interface, so a lambda can serve as the game's exit callback.
 */
package com.mellario.pay.maxture.interfaces;

/**
 * 
 * 游戏退出的回调，由游戏实现
 * 
 */
public interface MaxturePayExit {

    void gameExit();
}
