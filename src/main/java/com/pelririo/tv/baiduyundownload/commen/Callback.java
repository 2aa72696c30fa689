/*
 * Generic callback delivering either a typed result or an error message.
 */
package com.pelririo.tv.baiduyundownload.commen;

/**
 * 回调接口
 */
public interface Callback<T>{

    void onSuccess(T result);

    void onFailure(String error);

}
