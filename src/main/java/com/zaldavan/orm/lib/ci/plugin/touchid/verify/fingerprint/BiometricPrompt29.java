/*
 * Shows the platform BiometricPrompt dialog and turns its outcomes into
 * FingerprintAuthenticatedCallback calls. The constructor builds the prompt with a cancel button
 * and one CancellationSignal. authenticate starts it on the activity's main executor, with this
 * object as both the authentication callback and the button's click listener. The signal is shared
 * state: onAuthenticationFailed cancels it, and onAuthenticationError reads it to tell that
 * self-made cancel apart from one the user made.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.verify.fingerprint;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.support.v4.app.FragmentActivity;

import com.zaldavan.orm.lib.ci.plugin.touchid.R;
import com.zaldavan.orm.lib.ci.plugin.touchid.verify.base.BaseBiometricPrompt;
import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintAuthenticatedCallback;

public class BiometricPrompt29 extends BiometricPrompt.AuthenticationCallback implements BaseBiometricPrompt, DialogInterface.OnClickListener {

    private FragmentActivity activity;
    private BiometricPrompt  prompt;
    private FingerprintAuthenticatedCallback callback;
    private CancellationSignal cancellationSignal;

    public BiometricPrompt29(FragmentActivity activity, FingerprintAuthenticatedCallback callback, String tip) {
        this.activity = activity;
        this.callback = callback;
        // Created once per instance; BiometricPromptFactory.show builds a new instance on every
        // call, so each prompt starts with an uncancelled signal.
        cancellationSignal = new CancellationSignal();
        prompt = new BiometricPrompt
                .Builder(activity)
                .setNegativeButton(activity.getString(R.string.aa_orm_cancel),activity.getMainExecutor(),this)
                .setTitle(tip).build();
    }


    @Override
    public void authenticate() {
        prompt.authenticate(cancellationSignal, activity.getMainExecutor(),this);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // With a null callback every error is ignored, and the other handlers skip their calls the
        // same way.
        if (callback == null){
            return;
        }
        //FINGERPRINT_ERROR_CANCELED or FINGERPRINT_ERROR_USER_CANCELED: report a cancel unless we cancelled ourselves
        if (errorCode == 5 || errorCode == 10){
            // Example: a scan fails, onAuthenticationFailed cancels the signal, and the platform
            // then reports a cancel error. isCanceled() is now true, so no onCancel follows the
            // earlier onFailed.
            if (!cancellationSignal.isCanceled()){
                callback.onCancel();
            }
        } else if (errorCode == 7 || errorCode == 9) {
            callback.onLocked();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if (callback != null){
            callback.onFailed();
            // 一次验证失败后关闭指纹识别
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help messages are passed to the superclass only and never reach the callback.
        super.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (callback != null){
            callback.onSucceeded();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not checked; any click on the negative button counts as a cancel.
        if (callback != null){
            callback.onCancel();
        }
    }
}
