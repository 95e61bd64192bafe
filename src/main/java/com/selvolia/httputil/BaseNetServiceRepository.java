/*
 * Keeps one proxy of a single service interface per integer sign, so each sign is turned into a
 * proxy once and then reused. The subclass names the interface through setNetService(), which the
 * constructor calls once. Every create path asks RetrofitGenerator for the Retrofit held under the
 * same sign, calls create(serviceClass) on it and stores the result in netServiceMap. Because
 * RetrofitGenerator also keeps one Retrofit per sign, the URL, timeout, header and recovery
 * arguments take effect only the first time a sign reaches it.
 */
package com.selvolia.httputil;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据仓库,管理所有的NetService
 * <p>
 * 创建时,必须调用此类唯一的构造方法
 */
public abstract class BaseNetServiceRepository<T> {

    /**
     * Equal to RetrofitGenerator's default key, and RetrofitGenerator builds that default Retrofit
     * in its constructor, so createService with this sign always yields a proxy of the default
     * Retrofit, whatever the other arguments.
     */
    public final int DEFAULT_NET_SERVICE = 10000;     //默认netService-id
    public Map<Integer, T> netServiceMap;   //存放netService的集合

    private Class<T> serviceClass;    //动态代理保证类型安全

    /**
     * Called from the base constructor before subclass field initializers have run, so an
     * implementation that returns a subclass instance field gets that field's default value, null.
     */
    abstract public Class<T> setNetService();   //交由子类定义需要创建出的NetService

    public BaseNetServiceRepository() {
        netServiceMap = new HashMap<>();
        serviceClass = setNetService();
    }

    /**
     * 返回默认netService
     */
    public synchronized T getDefaultNetService() {
        if (isContainNetService(DEFAULT_NET_SERVICE)) {
            return getNetService(DEFAULT_NET_SERVICE);
        }
        // Built from the shared default Retrofit and cached, so later calls return the same proxy.
        T netService = RetrofitGenerator.getInstance().getDefaultRetrofit().create(serviceClass);
        netServiceMap.put(DEFAULT_NET_SERVICE, netService);
        return netService;
    }

    //判断是否已经创建好一个netService
    public synchronized boolean isContainNetService(int sign) {
        // Recreates the public map if it was set to null; the fresh map is empty, so the answer is
        // false.
        if (netServiceMap == null) {
            netServiceMap = new HashMap<>();
            return false;
        }
        if (netServiceMap.containsKey(sign)) {
            return true;
        }
        return false;
    }

    //从集合中取出一个netService
    public synchronized T getNetService(int sign) {
        if (isContainNetService(sign)) {
            return netServiceMap.get(sign);
        } else {
            // A sign with no proxy yet is an error here; call createService or
            // getDefaultNetService for it first.
            throw new RuntimeException("Did not create NetService");
        }
    }

    // 创建一个NetService
    public synchronized T createService(@NonNull int sign, String baseUrl, boolean isStartDisasterRecovery) {
        // A cached proxy wins: for a known sign, baseUrl and the recovery flag are ignored, so a
        // different configuration needs a new sign.
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        // If RetrofitGenerator already holds a Retrofit for this sign, it returns that one, and
        // the new proxy uses its settings instead of baseUrl.
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    /**
     * timeOut is in seconds and bounds connect, read and write; the base URL and headers come from
     * HttpConfig.
     */
    public synchronized T createService(@NonNull int sign, long timeOut, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, timeOut, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    public synchronized T createService(@NonNull int sign, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, handerParams, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    public synchronized T createService(@NonNull int sign, String baseUrl, long timeOut, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, timeOut, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    public synchronized T createService(@NonNull int sign, String baseUrl, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, handerParams, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    public synchronized T createService(@NonNull int sign, long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, timeOut, handerParams, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }

    /**
     * All seven overloads follow the same check, create, store order under the instance lock, so
     * two threads asking for one sign get the same proxy.
     */
    public synchronized T createService(@NonNull int sign, String baseUrl, long timeOut, Map<String, String> handerParams, boolean isStartDisasterRecovery) {
        if (isContainNetService(sign)) {
            return getNetService(sign);
        }
        T netService = RetrofitGenerator.getInstance().createRetrofit(sign, baseUrl, timeOut, handerParams, isStartDisasterRecovery).create(serviceClass);
        netServiceMap.put(sign, netService);
        return netService;
    }
}
