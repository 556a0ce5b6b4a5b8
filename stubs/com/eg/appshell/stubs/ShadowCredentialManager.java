package com.eg.appshell.stubs;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the sign-in service behind the framework's CredentialManager, which Robolectric
 * lacks (getCredential would never answer). Registered in robolectric.properties. It answers as a
 * device with no account does, with TYPE_NO_CREDENTIAL, unless an account's credential is set.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static GetCredentialResponse account;

    public static void setAccount(GetCredentialResponse response) {
        account = response;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetCredentialResponse response = account;
        executor.execute(() -> {
            if (response != null) {
                callback.onResult(response);
            } else {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"));
            }
        });
    }
}
