/*
 * Forwards each push SDK callback to the lambda given for it at construction: the response on
 * success, and the error code and message on failure.
 */
package support

import com.alibaba.sdk.android.push.CommonCallback

/**
 * Turns the push SDK's callback into two lambdas.
 */
class CloudPushCallbackAdapter(
    private val success: (String?) -> Unit,
    private val failure: (String?, String?) -> Unit
) : CommonCallback {
    override fun onSuccess(response: String?) = success(response)

    override fun onFailed(errorCode: String?, errorMessage: String?) = failure(errorCode, errorMessage)
}
