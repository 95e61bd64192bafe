/*
 * Declares three ways to obtain a proxy of a service interface tClass. The first returns the
 * default proxy, the next ones create one under an integer sign from any mix of base URL, timeout
 * and headers plus a disaster-recovery flag, and the last fetches one already created under a
 * sign. HttpConnectsService implements it on top of RetrofitGenerator, where a sign keeps the
 * settings of its first creation.
 */
package com.selvolia.httputil;

import java.util.Map;

/**
 * 动态代理需要实现的接口
 */
public interface Iprovider<T> {

    /**
     * 返回默认NetService
     *
     * @param tClass
     */
    T getDefaultNetService(Class<T> tClass);

    /**
     * 创建NetService
     *
     * @param tClass
     */
    T createNetService(Class<T> tClass, int sign, String baseUrl, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, long timeout, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, Map<String, String> handerParams, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, String baseUrl, long timeout, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, long timeout, Map<String, String> handerParams, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, String baseUrl, Map<String, String> handerParams, boolean isStartDisasterRecovery);

    T createNetService(Class<T> tClass, int sign, String baseUrl, long timeout, Map<String, String> handerParams, boolean isStartDisasterRecovery);

    /**
     * 获取可用的NetService
     *
     * @param sign 唯一标识
     */
    T getNetService(Class<T> tClass, int sign);

}
