/*
 * Counts failures per base URL and, once a URL keeps failing, maps it to a replacement taken from
 * a reserve list fetched over HTTP. saveErrorBaseUrl raises the count and, past the limit,
 * disposeErrorBaseUrl picks the next reserve entry. It records that entry in errorBaseUrlManager
 * and saves it to SharedPreferences, and isErrorBaseUrl then returns it. The saved address becomes
 * baseUrl the next time the singleton is constructed.
 */
package com.selvolia.httputil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 错误地址管理器,当某个地址出了问题,会切换到备用地址上,且默认调用最新的地址
 */
public class HttpDisasterManager {

    private static HttpDisasterManager instance;
    /**
     * Parsed once in the constructor; disposeErrorBaseUrl does not change it, so a switch shows
     * here only when a new instance reads the saved value.
     */
    public HttpUrl baseUrl;  //初始化的默认baseUrl

    private Map<String, Integer> errorCount = new HashMap<>();  //每个错误地址累计错误次数,超过上限则判定为错误地址
    /**
     * Key is the failed URL string exactly as reported; value is the replacement chosen when that
     * URL passed the error limit.
     */
    private Map<String, HttpUrl> errorBaseUrlManager = new HashMap<>();  //管理错误地址,值为可替换的新地址
    private List<String> reserveUrlList;  //备用地址列表

    private HttpDisasterManager() {
        // Runs before getReserveUrl, while reserveUrlList is still null, so the first address
        // comes from preferences or HttpConfig.baseUrl.
        setBaseUrl(getLocalBaseUrl());
        getReserveUrl();
    }

    /**
     * The first call needs HttpConfig.context set, because the constructor reads SharedPreferences
     * through it.
     */
    public static synchronized HttpDisasterManager getInstance() {
        if (instance == null) {
            synchronized (HttpDisasterManager.class) {
                if (instance == null) {
                    instance = new HttpDisasterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取备用地址列表(暂定)
     */
    private synchronized void getReserveUrl() {
        // The request is enqueued, so this method returns before the response arrives; the
        // callback then replaces reserveUrlList with the array it serves.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(HttpConfig.reserveUrl).get().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 获取失败,保留原有的备用地址列表
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A parse result of null leaves the current list in place, just as a failure
                    // does.
                    List<String> list = new Gson().fromJson(response.body().string(), new TypeToken<List<String>>() {
                    }.getType());
                    if (list != null) {
                        synchronized (HttpDisasterManager.this) {
                            reserveUrlList = list;
                        }
                    }
                } catch (JsonParseException e) {
                    // 不是地址数组,保留原有的备用地址列表
                }
            }
        });
    }

    /**
     * 获取本地保存的最后一次可访问的baseUrl地址,若没有则获取默认地址
     */
    private synchronized String getLocalBaseUrl() {
        SharedPreferences sp = HttpConfig.context.getSharedPreferences("SRData", Context.MODE_PRIVATE);
        // An address saved by saveBaseUrlToLocal after a switch takes precedence over both the
        // reserve list and HttpConfig.baseUrl.
        if (sp.contains(HttpConfig.BASE_URL)) {
            return sp.getString(HttpConfig.BASE_URL, HttpConfig.baseUrl);
        }
        if (reserveUrlList != null && reserveUrlList.size() > 0) {
            return reserveUrlList.get(0);
        }
        return HttpConfig.baseUrl;
    }

    /**
     * 存储新的baseUrl地址到本地
     *
     * @param baseUrl
     */
    private synchronized void saveBaseUrlToLocal(String baseUrl) {
        SharedPreferences sp = HttpConfig.context.getSharedPreferences("SRData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(HttpConfig.BASE_URL, baseUrl);
        // apply() writes in the background and reports no failure.
        editor.apply();
    }

    /**
     * 设置baseUrl
     *
     * @param baseUrl
     */
    private synchronized void setBaseUrl(String baseUrl) {
        // HttpUrl.parse returns null for text that is not a well-formed http or https URL, which
        // leaves baseUrl null.
        this.baseUrl = HttpUrl.parse(baseUrl);
    }

    /**
     * 存储错误的baseUrl地址及异常次数
     *
     * @param httpUrl
     */
    public synchronized void saveErrorBaseUrl(String httpUrl) {
        if (errorCount == null) {
            errorCount = new HashMap<>();
        }
        // Trace for one URL: the first report stores 0, the next three raise it to 1, 2 and 3, and
        // the fifth, finding 3, triggers the switch.
        if (errorCount.containsKey(httpUrl)) {
            int errorTimes = errorCount.get(httpUrl);
            if (errorTimes < 3) {
                errorCount.put(httpUrl, ++errorTimes);   //每出现一次异常,计数器+1
            } else {
                // The count is not changed here: disposeErrorBaseUrl clears counts only when it
                // has a reserve list. Without one, the count stays at 3 and every later report
                // tries the switch again.
                disposeErrorBaseUrl(httpUrl);   //移除已经累计出错的集合,并存储该baseUrl,下次直接用新的地址赋值
            }
        } else {
            errorCount.put(httpUrl, 0);
        }
    }

    /**
     * 删除错误次数累计集合中的无效数据
     *
     * @param errorBaseUrl
     */
    public synchronized void deleteErrorRecord(String errorBaseUrl) {
        // After removal, the next report for this URL counts as a first failure and stores 0.
        if (errorCount != null && errorCount.containsKey(errorBaseUrl)) {
            errorCount.remove(errorBaseUrl);
        }
    }

    /**
     * 处理已经累计出错的地址,及切换错误地址
     *
     * @param errorBaseUrl
     */
    private synchronized void disposeErrorBaseUrl(String errorBaseUrl) {
        if (reserveUrlList != null && reserveUrlList.size() > 0) {
            // Clears counts for every URL, not only the failing one, so all addresses start over
            // after a switch.
            errorCount.clear();  //清空错误计数

            String newBaseUrl;
            // Example with list [A, B, C]: a failure of B picks C, a failure of C wraps round to
            // A, and a URL not in the list picks A. Matching is by exact string.
            int position = reserveUrlList.indexOf(errorBaseUrl);
            if (-1 == position) {
                newBaseUrl = reserveUrlList.get(0);
                errorBaseUrlManager.put(errorBaseUrl, HttpUrl.parse(newBaseUrl));  //存入新的可用地址
            } else {
                position++;
                if (position >= reserveUrlList.size()) {
                    newBaseUrl = reserveUrlList.get(0);
                    errorBaseUrlManager.put(errorBaseUrl, HttpUrl.parse(newBaseUrl));  //存入新的可用地址
                } else {
                    newBaseUrl = reserveUrlList.get(position);
                    errorBaseUrlManager.put(errorBaseUrl, HttpUrl.parse(newBaseUrl));  //存入新的可用地址
                }
            }

            // Only a non-empty replacement is persisted, so the next construction starts from it.
            if (!TextUtils.isEmpty(newBaseUrl)) {
                saveBaseUrlToLocal(newBaseUrl);
            }
        } else {
            // With no reserve list yet, only a new fetch is started, and this failure gets no
            // replacement.
            getReserveUrl();
        }
    }

    /**
     * 检查Url是否在错误地址管理器中
     *
     * @param httpUrl
     * @return 可替换的新地址,不存在则返回null
     */
    public HttpUrl isErrorBaseUrl(String httpUrl) {
        // Gives a replacement only after the URL crossed the error limit while a reserve list was
        // present; null means keep using httpUrl.
        if (errorBaseUrlManager.containsKey(httpUrl)) {
            return errorBaseUrlManager.get(httpUrl);
        }
        return null;
    }
}
