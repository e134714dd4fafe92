/*
 * Callback handed the ApiManager.ApiResult of an OMTP session.
 */
package be.obravia.kpng.visualvoicemail.data.api;

public interface ApiResultListener {
    void onApiResult(ApiManager.ApiResult result);
}
