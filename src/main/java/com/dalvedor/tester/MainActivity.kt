/*
 * Runs the tester app's whole interface from one activity by rebuilding a single vertical layout
 * inside a scroll view for each screen: sign-in, country confirmation and an assignment dashboard.
 * At launch a stored token decides between showing sign-in and loading the account. Google sign-in
 * (through Credential Manager with a server-issued nonce) and email/password login both end in
 * completeLogin, which saves the token and reloads the account. Network work runs in
 * lifecycleScope coroutines wrapped in setBusy calls, and failures are shown as toasts. Every
 * screen begins with clearRoot, which replaces the shared progress bar.
 */
package com.dalvedor.tester

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * The ApiClient is built from this same store in onCreate, so a token saved or cleared here
     * affects the requests that client makes afterwards.
     */
    private lateinit var sessionStore: SessionStore
    private lateinit var api: ApiClient
    private lateinit var credentialManager: CredentialManager
    /**
     * The only container every screen writes into; helpers such as heading and body append to it
     * in call order, so screen layout follows the order of the calls.
     */
    private lateinit var root: LinearLayout
    /**
     * Reassigned by clearRoot each time a screen is rebuilt, so setBusy always toggles the bar
     * currently attached to root.
     */
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionStore = SessionStore(this)
        api = ApiClient(sessionStore)
        credentialManager = CredentialManager.create(this)
        root = verticalLayout().apply { setPadding(dp(20), dp(18), dp(20), dp(28)) }
        setContentView(ScrollView(this).apply { addView(root) })
        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { it.gravity = Gravity.CENTER_HORIZONTAL })
        // Runs after the progress bar exists because both paths out of boot call setBusy.
        boot()
    }

    private fun boot() {
        // A present token is not checked here; if the server later answers 401, refreshAfterLogin
        // clears it and falls back to sign-in.
        if (sessionStore.token().isNullOrBlank()) showSignIn() else refreshAfterLogin()
    }

    /**
     * removeAllViews also detaches the old progress bar, so a fresh hidden one is put back at the
     * top and the field updated. Without this, later setBusy calls would toggle a bar that is no
     * longer on screen.
     */
    private fun clearRoot() {
        root.removeAllViews()
        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { it.gravity = Gravity.CENTER_HORIZONTAL })
    }

    private fun showSignIn() {
        clearRoot()
        titleText("T12  TESTER")
        heading("DalveDor Tester")
        body("Sign in once. If your Google account is new, DalveDor creates your Tester account automatically.")
        root.addView(primaryButton("Continue with Google") { startGoogleSignIn() })
        divider("or use email/password")
        val email = edit("Email address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = edit("Password or temporary app code", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        root.addView(email)
        root.addView(password)
        root.addView(secondaryButton("Sign in with email") {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            // Only the email is trimmed; the password is sent exactly as typed.
            if (e.isBlank() || p.isBlank()) toast("Enter email and password") else passwordLogin(e, p)
        })
        body("New testers do not need to register on the website first. Google sign-in can create the tester account in the app.")
    }

    /**
     * Steps run in a fixed order: read server config, fetch a nonce, ask Credential Manager for a
     * Google ID token bound to that nonce, check the credential type, then exchange the ID token
     * for a session.
     */
    private fun startGoogleSignIn() {
        setBusy(true)
        lifecycleScope.launch {
            try {
                val config = api.getConfig()
                val webClientId = config.optString("google_web_client_id")
                // A missing google_auth_enabled field reads as false, so an incomplete config
                // stops sign-in here with a toast.
                if (!config.optBoolean("google_auth_enabled") || webClientId.isBlank()) {
                    throw Exception("Google sign-in is not configured yet")
                }
                // getString throws if the response lacks a nonce; the generic catch below turns
                // that into a toast.
                val nonce = api.getNonce().getString("nonce")
                val googleOption = GetSignInWithGoogleOption.Builder(webClientId)
                    .setNonce(nonce)
                    .build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build()
                // Suspends while the system account picker is shown; the activity is passed as the
                // context the picker is launched from.
                val credential = credentialManager.getCredential(this@MainActivity, request).credential
                // Only a CustomCredential of the Google ID token type is accepted; any other
                // credential ends in a toast.
                if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    throw Exception("Google returned an unsupported credential")
                }
                val google = GoogleIdTokenCredential.createFrom(credential.data)
                completeLogin(api.googleLogin(google.idToken))
            } catch (e: GetCredentialException) {
                toast(e.message ?: "Google sign-in was cancelled")
            } catch (e: Exception) {
                toast(e.message ?: "Google sign-in failed")
            } finally {
                setBusy(false)
            }
        }
    }

    private fun passwordLogin(email: String, password: String) {
        setBusy(true)
        lifecycleScope.launch {
            try {
                completeLogin(api.passwordLogin(email, password))
            } catch (e: Exception) {
                toast(e.message ?: "Sign-in failed")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * A blank token is thrown as an error so the caller's catch shows it. A registration failure
     * is ignored here, but refreshAfterLogin registers the device again and reports errors from
     * that second attempt.
     */
    private suspend fun completeLogin(login: JSONObject) {
        val token = login.optString("token")
        if (token.isBlank()) throw Exception("No session token received")
        sessionStore.saveToken(token)
        try { registerThisDevice() } catch (_: Exception) {}
        // Launches its own coroutine and returns at once, so completeLogin does not wait for the
        // account screen to load.
        refreshAfterLogin()
    }

    /**
     * Order of steps: register the device, load the profile, start the update check without
     * waiting for it, then show country confirmation if no country is set, else the dashboard.
     */
    private fun refreshAfterLogin() {
        setBusy(true)
        lifecycleScope.launch {
            try {
                registerThisDevice()
                val me = api.me()
                checkUpdateCard()
                if (me.optString("country").isBlank()) showCountry(me) else showDashboard(me)
            } catch (e: ApiException) {
                // Only a 401 ends the session; any other API error leaves the current screen in
                // place with a toast.
                if (e.status == 401) { sessionStore.clear(); showSignIn() } else toast(e.message ?: "Could not load account")
            } catch (e: Exception) {
                toast(e.message ?: "Could not load account")
            } finally {
                setBusy(false)
            }
        }
    }

    private suspend fun registerThisDevice() {
        // orEmpty keeps a null ID from failing, so a key is still derived.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // Stable per-device key, hashed so the raw ANDROID_ID is never sent
        val key = sha256("$androidId:$packageName")
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // For example manufacturer "Google" and model "Pixel 7" give "Google Pixel 7"; if both are
        // blank the label is "Android device".
        val label = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android device" }
        // Produces text such as "Android 14 (API 34)".
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        api.registerDevice(JSONObject()
            .put("device_key", key)
            .put("device_model", label)
            .put("android_version", androidVersion)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("usage_access_granted", false))
    }

    private fun showCountry(me: JSONObject) {
        clearRoot()
        titleText("TESTER ONBOARDING")
        heading("Confirm your country / region")
        body("That is the only profile detail we need now. Your phone model and Android version were detected automatically.")
        // Builds the names of all ISO regions in the user's language, dropping blanks and
        // duplicates and sorting them. The value later saved is this display name, not a
        // two-letter code.
        val countries = Locale.getISOCountries()
            .map { Locale.Builder().setRegion(it).build().getDisplayCountry(Locale.getDefault()) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries)
        val localCountry = Locale.getDefault().getDisplayCountry(Locale.getDefault())
        // If the phone locale's country name is not in the list, indexOf gives -1 and the spinner
        // keeps its first entry.
        val detected = countries.indexOf(localCountry)
        if (detected >= 0) spinner.setSelection(detected)
        root.addView(spinner, matchWrap())
        root.addView(primaryButton("Continue") {
            // With no selection the empty string is sent to saveCountry.
            val country = spinner.selectedItem?.toString().orEmpty()
            setBusy(true)
            lifecycleScope.launch {
                try {
                    api.saveCountry(country)
                    // The profile is fetched again so the dashboard shows the country just saved.
                    showDashboard(api.me())
                } catch (e: Exception) {
                    toast(e.message ?: "Could not save country")
                } finally {
                    setBusy(false)
                }
            }
        })
        body("Payout details are not required during onboarding. They can be added later when you request a withdrawal.")
    }

    /**
     * Suspends because assignments are fetched after the header and device card are drawn; if that
     * fetch throws, the partly built screen stays and the caller shows a toast.
     */
    private suspend fun showDashboard(me: JSONObject) {
        clearRoot()
        titleText("T12  TESTER")
        heading("Hi, ${me.optString("name", "Tester")}")
        val verified = me.optBoolean("verified")
        status(if (verified) "Approved tester" else "Approval pending", verified)
        body(if (verified) "You are ready for campaign assignment." else "Your country and device are connected. Admin approval is required before new campaign assignment.")
        val device = me.optJSONObject("device")
        val details = StringBuilder()
        // Falls back to the same text whether the device object is missing or its model is blank.
        details.append(device?.optString("device_model")?.ifBlank { "Detected Android device" } ?: "Detected Android device")
        val android = device?.optString("android_version").orEmpty()
        if (android.isNotBlank()) details.append("\n" + android)
        val country = me.optString("country")
        if (country.isNotBlank()) details.append("\n" + country)
        card("Device", details.toString())

        val assignments = api.assignments().optJSONArray("assignments")
        heading("Your assignments")
        // A response with no assignments array is treated the same as an empty one.
        if (assignments == null || assignments.length() == 0) {
            body("No campaign assigned yet.")
        } else {
            for (i in 0 until assignments.length()) renderAssignment(assignments.getJSONObject(i))
        }
        body("Daily DalveDor confirmations are internal monitoring signals only. They are not Google Play Console verification and do not guarantee production access.")
        root.addView(secondaryButton("Refresh") { refreshAfterLogin() })
        // Reuses the profile snapshot taken when this dashboard was drawn.
        root.addView(secondaryButton("Change country") { showCountry(me) })
        root.addView(secondaryButton("Sign out") { signOut() })
    }

    /**
     * Draws one assignment card whose action depends on status. For example status "joined" with
     * confirmed_today false gives a confirm button; once confirmed_today is true only a check
     * label appears.
     */
    private fun renderAssignment(a: JSONObject) {
        val box = verticalLayout().apply { setPadding(dp(16), dp(14), dp(16), dp(14)); setBackgroundColor(Color.rgb(247, 248, 252)) }
        box.addView(text(a.optString("app_name", "App"), 18f, true))
        val day = a.optInt("campaign_day", 0)
        val status = a.optString("status", "assigned")
        box.addView(text("Campaign day $day · ${status.replaceFirstChar { it.uppercase() }}", 14f, false))
        val joinUrl = a.optString("opt_in_url")
        // The join button is shown only when the server provides an opt-in link, which opens in
        // whatever app handles that URI.
        if (joinUrl.isNotBlank()) {
            box.addView(primaryButton("Open official Google Play test") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl)))
            })
        }
        val id = a.optInt("id")
        // Any status other than "assigned" or "joined" that is not confirmed today gets neither a
        // button nor a label.
        if (status == "assigned") box.addView(secondaryButton("I joined the Google Play test") { assignmentAction(id, "join") })
        else if (status == "joined" && !a.optBoolean("confirmed_today")) box.addView(secondaryButton("Confirm still opted in today") { assignmentAction(id, "confirm") })
        else if (a.optBoolean("confirmed_today")) box.addView(text("Confirmed today ✓", 14f, true))
        root.addView(box, matchWrap().also { it.setMargins(0, 0, 0, dp(12)) })
    }

    private fun assignmentAction(id: Int, action: String) {
        setBusy(true)
        lifecycleScope.launch {
            try {
                // Any action other than "join" is sent as a confirmation.
                val result = if (action == "join") api.joinAssignment(id) else api.confirmAssignment(id)
                Toast.makeText(this@MainActivity, result.optString("message", "Saved"), Toast.LENGTH_LONG).show()
                // Redraws the dashboard so the card shows its new state.
                refreshAfterLogin()
            } catch (e: Exception) {
                toast(e.message ?: "Action failed")
            } finally { setBusy(false) }
        }
    }

    /**
     * Runs in its own coroutine, so loading the account never waits for it or fails because of it;
     * all errors are silently ignored.
     */
    private fun checkUpdateCard() {
        lifecycleScope.launch {
            try {
                val meta = api.testerAppMeta()
                val latest = meta.optInt("version_code", 0)
                val minimum = meta.optInt("min_supported_version_code", 0)
                // A raised minimum takes priority over a merely newer latest. Missing fields read
                // as 0 and never trigger either toast.
                if (minimum > BuildConfig.VERSION_CODE) toast("A newer DalveDor Tester app is required")
                else if (latest > BuildConfig.VERSION_CODE) toast("A DalveDor Tester update is available")
            } catch (_: Exception) {}
        }
    }

    /**
     * Server logout and clearing the stored Google credential state are best effort; the local
     * session is cleared and sign-in shown even if both fail.
     */
    private fun signOut() {
        setBusy(true)
        lifecycleScope.launch {
            try { api.logout() } catch (_: Exception) {}
            try { credentialManager.clearCredentialState(ClearCredentialStateRequest()) } catch (_: Exception) {}
            sessionStore.clear()
            setBusy(false)
            showSignIn()
        }
    }

    private fun verticalLayout() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun matchWrap() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    /**
     * Base builder for every label; sizes are in scale-independent pixels and padding goes through
     * dp.
     */
    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(20, 26, 42))
        setPadding(0, dp(6), 0, dp(6))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    private fun titleText(v: String) = root.addView(text(v, 13f, true))
    private fun heading(v: String) = root.addView(text(v, 24f, true))
    private fun body(v: String) = root.addView(text(v, 15f, false))
    private fun divider(v: String) { root.addView(text(v, 13f, false).also { it.gravity = Gravity.CENTER_HORIZONTAL }) }
    private fun status(v: String, ok: Boolean) { root.addView(text(v, 15f, true).also { it.setTextColor(if (ok) Color.rgb(25, 125, 76) else Color.rgb(176, 112, 0)) }) }
    private fun card(title: String, value: String) {
        val box = verticalLayout().apply { setPadding(dp(16), dp(14), dp(16), dp(14)); setBackgroundColor(Color.rgb(247, 248, 252)) }
        box.addView(text(title, 14f, true)); box.addView(text(value, 15f, false))
        root.addView(box, matchWrap().also { it.setMargins(0, dp(8), 0, dp(12)) })
    }
    private fun edit(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type; setSingleLine(true); setPadding(dp(12), dp(12), dp(12), dp(12)); layoutParams = matchWrap().also { it.setMargins(0, dp(6), 0, dp(6)) } }
    private fun primaryButton(label: String, action: () -> Unit) = Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() }; layoutParams = matchWrap().also { it.setMargins(0, dp(8), 0, dp(4)) } }
    private fun secondaryButton(label: String, action: () -> Unit) = Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() }; layoutParams = matchWrap().also { it.setMargins(0, dp(6), 0, dp(4)) } }
    /**
     * Changes only the progress bar's visibility; buttons stay clickable while a request runs.
     */
    private fun setBusy(v: Boolean) { progress.visibility = if (v) View.VISIBLE else View.GONE }
    private fun toast(v: String) = Toast.makeText(this, v, Toast.LENGTH_LONG).show()
    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 20 at density 2.75 gives
     * 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Returns the digest as lowercase hex, two characters per byte, so always 64 characters; the
     * input is encoded as UTF-8.
     */
    private fun sha256(v: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(v.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
