package com.zaldavan.orm.lib.ci.plugin.touchid.base;

import android.content.Context;

import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintAuthenticatedCallback;

/**
 * One way of identifying a fingerprint. startIdentify reports to the callback: onSucceeded,
 * onFailed (not matched, or failed), onLocked, or onUnavailable without hardware or enrolled
 * fingerprint.
 */
public abstract class BaseFingerprint {
	protected Context context;
	private ExceptionListener exceptionListener;
	private FingerprintAuthenticatedCallback callback;
	private boolean hardwareEnable;
	private boolean registeredFingerprint;

	public BaseFingerprint(Context context, ExceptionListener exceptionListener) {
		this.context = context;
		this.exceptionListener = exceptionListener;
	}

	public void startIdentify(FingerprintAuthenticatedCallback callback) {
		this.callback = callback;
		if (!hardwareEnable || !registeredFingerprint) {
			if (callback != null) {
				callback.onUnavailable();
			}
			return;
		}
		doIdentify();
	}

	protected abstract void doIdentify();

	protected abstract void cancelIdentify();

	/**
	 * true keeps the sensor listening after a finger that does not match.
	 */
	protected abstract boolean shouldRetryAfterNotMatch();

	protected void setHardwareEnable(boolean hardwareEnable) {
		this.hardwareEnable = hardwareEnable;
	}

	protected void setRegisteredFingerprint(boolean registeredFingerprint) {
		this.registeredFingerprint = registeredFingerprint;
	}

	protected void onSucceed() {
		if (callback != null) {
			callback.onSucceeded();
		}
	}

	protected void onNotMatch() {
		if (shouldRetryAfterNotMatch()) {
			return;
		}
		cancelIdentify();
		if (callback != null) {
			callback.onFailed();
		}
	}

	protected void onFailed(boolean isDeviceLocked) {
		if (callback != null) {
			if (isDeviceLocked) {
				callback.onLocked();
			} else {
				callback.onFailed();
			}
		}
	}

	protected void onCatchException(Throwable exception) {
		if (exceptionListener != null) {
			exceptionListener.onCatchException(exception);
		}
	}

	public interface ExceptionListener {
		void onCatchException(Throwable exception);
	}
}
