// Stand-in for Google Play services' tasks OnCompleteListener (the real library is not served).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
