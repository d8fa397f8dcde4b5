package com.mellario.pay.maxture.interfaces;

/**
 * 
 * 初始化环境的接口
 * 
 */
public interface MaxturePayEnvInterface {
    /**
     * 初始化支付之前的环境
     */
    void initEnv();
    
    
    /**
     * 获取支付处理的Activity
     */
    String getPayCls();
    
    
    /**
     * 获取接口中转界面
     */
    String getLanucherActivity();
}
