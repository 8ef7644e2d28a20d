package com.belrozo.ntv.util;

/**
 * One-method callback for a true/false outcome.
 */
public interface BooleanCallback {
    /**
     * 返回值
     *
     * @param result 返回结果
     */
    void onResult(boolean result);
}
