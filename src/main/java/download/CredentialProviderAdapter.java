/*
 * Wraps any OSSCredentialProvider in the federation provider type that initOss hands to OSSClient,
 * forwarding each token request to the wrapped provider.
 */
package download;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

public class CredentialProviderAdapter extends OSSFederationCredentialProvider {

    private final OSSCredentialProvider credentialProvider;

    CredentialProviderAdapter(OSSCredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        // Delegates each call, so the token and any ClientException come straight from the wrapped
        // provider.
        return credentialProvider.getFederationToken();
    }
}
