// Stand-in for the device's Credential Manager and its Google account, which Robolectric does not
// have: a shadow of android.credentials.CredentialManager, registered in robolectric.properties.
// It answers a Sign in with Google request with an ID token for one Google account, whose email
// the system property stub.google.email sets, minted for the request's client id and nonce.
package com.dalvedor.tester.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = GetSignInWithGoogleOption.createFrom(request.credentialOptions.first().credentialRetrievalData)
        val email = System.getProperty("stub.google.email", "new.tester@gmail.com")
        val name = email.substringBefore('@')
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
            .put("nonce", option.nonce).put("sub", email.hashCode().toString()).put("email", email).put("name", name)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The header says "none" and the signature is empty, unlike Google's ID tokens, which
        // Google signs.
        val idToken = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
            encoder.encodeToString(it.toString().toByteArray())
        }
        val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
