/*
 * Stand-in for OCR of the Baidu OCR SDK (not served by any registry here). The cloud service is not
 * called: before initAccessTokenWithAkSk every recognition answers an OCRError; after it, every
 * recognition answers a result in which no words were found.
 */
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;

public class OCR {
    private static final String NO_WORDS = "{\"words_result_num\":0,\"words_result\":[]}";
    private static OCR instance;
    private AccessToken accessToken;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    /**
     * The key pair is ignored and the token is granted at once; the real SDK fetches the token
     * from the service and reports bad keys through onError.
     */
    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        accessToken = new AccessToken();
        listener.onResult(accessToken);
    }

    public void recognizeGeneral(GeneralParams params, OnResultListener<GeneralResult> listener) {
        answer(new GeneralResult(), listener);
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        answer(new IDCardResult(), listener);
    }

    public void recognizeBankCard(BankCardParams params, OnResultListener<BankCardResult> listener) {
        answer(new BankCardResult(), listener);
    }

    public void recognizePassport(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        answer(new OcrResponseResult(), listener);
    }

    private <T extends OcrResponseResult> void answer(T result, OnResultListener<T> listener) {
        if (accessToken == null) {
            listener.onError(new OCRError("no access token: call initAccessTokenWithAkSk first"));
            return;
        }
        result.setJsonRes(NO_WORDS);
        listener.onResult(result);
    }
}
