/*
 * Lets a helper ask its owner for a new token, which OssMgr does by loading the token again.
 */
package com.tg.oss;

public interface OssTokenUpdateCallback {
    void onTokenUpdate();
}
