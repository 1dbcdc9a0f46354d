/*
 * Fetches STS credentials for the OSS SDK from the Dart side. The calling thread posts a getToken
 * channel call to the main thread, then blocks on a zero-permit semaphore until
 * TokenResultCallback fills the one-slot array and releases it. A null result means no usable
 * token.
 */
package download;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import java.util.concurrent.Semaphore;

class FederationTokenProvider implements OSSCredentialProvider {
    final OssDownloadPlugin plugin;

    FederationTokenProvider(OssDownloadPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        // A one-element array lets the callback hand the token back, which a captured local
        // variable could not.
        OSSFederationToken[] tokens = new OSSFederationToken[]{
                null
        };
        Semaphore semaphore = new Semaphore(0);
        if (plugin.mainHandler != null && OssDownloadPlugin.channel != null) {
            plugin.mainHandler.post(() -> requestToken(semaphore, tokens));
        }
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return tokens[0];
    }

    private void requestToken(Semaphore semaphore, OSSFederationToken[] tokens) {
        OssDownloadPlugin.channel.invokeMethod("getToken", null, new TokenResultCallback(this, semaphore, tokens));

    }
}
