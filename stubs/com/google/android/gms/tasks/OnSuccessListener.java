package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' com.google.android.gms.tasks.OnSuccessListener, which Maven Central does
 * not serve: receives a task's result.
 */
public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
