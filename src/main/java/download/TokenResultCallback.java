/*
 * Receives the Dart side's reply to getToken for a blocked FederationTokenProvider call. Each of
 * the three outcomes releases the shared semaphore once, so the waiting thread resumes. Only a
 * success whose map has all four fields non-empty stores an OSSFederationToken; every other
 * outcome leaves the slot null.
 */
package download;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.Semaphore;

class TokenResultCallback implements MethodChannel.Result {
    final FederationTokenProvider provider;
    final Semaphore semaphore;
    final OSSFederationToken[] tokens;

    @Override
    public void success(@Nullable Object result) {
        Map<String, String> res = (Map<String, String>) result;
        // A null reply leaves the slot at its initial null.
        if (res == null) {
            semaphore.release();
            return;
        }
        String accessKeyId = res.get("access_key_id");
        String accessKeySecret = res.get("access_key_secret");
        String securityToken = res.get("security_token");
        String expiration = res.get("expiration");
        // All four keys must be present and non-empty; a reply missing expiration, for example, is
        // logged and yields no token.
        if (StringUtils.isNullOrEmpty(accessKeyId) || StringUtils.isNullOrEmpty(accessKeySecret) || StringUtils.isNullOrEmpty(securityToken) || StringUtils.isNullOrEmpty(expiration)) {
            // secret and token values are masked in the log
            Log.e("getFederationToken", "参数错误: accessKeyId-" + accessKeyId
                    + ", accessKeySecret-" + (StringUtils.isNullOrEmpty(accessKeySecret) ? accessKeySecret : "***")
                    + ", securityToken-" + (StringUtils.isNullOrEmpty(securityToken) ? securityToken : "***")
                    + ", expiration-" + expiration);
            tokens[0] = null;
            semaphore.release();
            return;
        }
        tokens[0] = new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expiration);
        semaphore.release();
    }

    @Override
    public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
        // Releases without a token, so getFederationToken returns null.
        semaphore.release();
    }

    @Override
    public void notImplemented() {
        semaphore.release();
    }

    TokenResultCallback(FederationTokenProvider provider, Semaphore semaphore, OSSFederationToken[] tokens) {
        this.provider = provider;
        this.semaphore = semaphore;
        this.tokens = tokens;
    }
}
