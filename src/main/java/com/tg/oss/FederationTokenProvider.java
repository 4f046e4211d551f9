/*
 * Supplies the Aliyun OSS client with the temporary credentials and expiration held in one token
 * bean.
 */
package com.tg.oss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.tg.data.http.entity.OssTokenBean;

public final class FederationTokenProvider extends OSSFederationCredentialProvider {
    private final OssTokenBean bean;

    public FederationTokenProvider(OssTokenBean ossTokenBean) {
        this.bean = ossTokenBean;
    }

    @Override
    public final OSSFederationToken getFederationToken() {
        // A new token object is built on every call from the bean fixed at construction. A
        // reloaded token therefore reaches the client only through the new provider that ossInit
        // creates.
        return new OSSFederationToken(this.bean.getAccessKeyId(), this.bean.getAccessKeySecret(), this.bean.getSecurityToken(), this.bean.getExpiration());
    }
}
