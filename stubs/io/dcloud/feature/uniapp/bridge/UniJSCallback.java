package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the DCloud uni-app runtime's callback into JavaScript. */
public interface UniJSCallback {
    void invoke(Object data);
}
