// Stand-in for the uni-app runtime, which no registry here serves: the JavaScript callback a page
// hands to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
