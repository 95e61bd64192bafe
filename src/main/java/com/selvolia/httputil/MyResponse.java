/*
 * Generic reply envelope read by Gson from the keys result, srresult and Token, with T giving the
 * type of srresult; getToken never returns null.
 */
package com.selvolia.httputil;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 利用泛型的方式，实现不同对象结果
 */
public class MyResponse<T> implements Serializable {

    private int result;
    private T srresult;
    private String Token;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public T getSrresult() {
        return srresult;
    }

    public void setSrresult(T srresult) {
        this.srresult = srresult;
    }

    /**
     * Token身份验证码
     */
    public String getToken() {
        // A missing or empty token reads as an empty string.
        return TextUtils.isEmpty(Token) ? "" : Token;
    }

    public void setToken(String Token) {
        this.Token = Token;
    }
}
