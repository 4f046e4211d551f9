/*
 * Lifecycle calls shared by the managers and helpers: cancel running downloads, or cancel them and
 * release resources.
 */
package com.tg.oss;

public interface OssListener {
    void onCancelTask();

    void onDestroy();
}
