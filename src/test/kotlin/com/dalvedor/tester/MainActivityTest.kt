/*
 * Drives MainActivity under Robolectric against a local TesterService. The stubs' helpers find
 * views by hint or label, type into them, press them and poll the main looper until the screen
 * shows the expected text. Each test gets its own service, whose URL is published through the
 * api.base.url property before launch and cleared afterwards. The session token lives in the app's
 * SharedPreferences, which store() reaches directly to seed, read or check it.
 */
package com.dalvedor.tester

import android.content.Intent
import android.os.Build
import android.text.InputType
import android.widget.Spinner
import com.dalvedor.tester.stubs.TesterService
import com.dalvedor.tester.stubs.field
import com.dalvedor.tester.stubs.press
import com.dalvedor.tester.stubs.screen
import com.dalvedor.tester.stubs.type
import com.dalvedor.tester.stubs.views
import com.dalvedor.tester.stubs.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new test instance per method, so each test has its own service and changes to
     * settings or accounts do not carry into other tests.
     */
    private val service = TesterService()

    @Before fun pointAtService() { System.setProperty("api.base.url", service.url) }
    /**
     * Clearing the property lets code that runs afterwards fall back to BuildConfig's URL rather
     * than this closed port.
     */
    @After fun stopService() { service.close(); System.clearProperty("api.base.url") }

    /**
     * setup() takes the activity through create, start and resume, so its first screen exists
     * before any helper reads it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun store() = SessionStore(RuntimeEnvironment.getApplication())
    private fun signIn(email: String, password: String) = launch().also {
        type(it, "Email address", email)
        type(it, "Password or temporary app code", password)
        press(it, "Sign in with email")
    }
    private fun signInMaria() = signIn("maria@example.com", "opt-in-2026")
    private fun choose(activity: MainActivity, country: String) {
        // single() fails if the screen has no Spinner or more than one, and first() throws if no
        // item's text equals the country.
        val spinner = views(activity.window.decorView).filterIsInstance<Spinner>().single()
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == country })
    }

    @Test fun startShowsSignInWithoutTokenAndLoadsTheAccountWithOne() {
        assertTrue("Continue with Google" in screen(launch()))
        // The token comes from a direct API call and is saved before the second launch, so that
        // launch starts with a session and no sign-in step.
        store().saveToken(runBlocking { ApiClient(store()).passwordLogin("maria@example.com", "opt-in-2026") }.getString("token"))
        val activity = launch()
        waitFor { "Hi, Maria" in screen(activity) }
    }

    @Test fun emailSignInReachesTheAssignmentsAndReportsBlankAndWrongInput() {
        val activity = launch()
        // Only the class bits are compared, so any text variation or flag on the field still
        // passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(activity, "Email address").inputType and InputType.TYPE_MASK_CLASS)
        press(activity, "Sign in with email")
        // Checked without waitFor, so the blank-input toast must appear during the click itself,
        // with no network round trip.
        assertTrue(ShadowToast.showedToast("Enter email and password"))
        type(activity, "Email address", "maria@example.com")
        type(activity, "Password or temporary app code", "wrong")
        press(activity, "Sign in with email")
        // The service answers 401 with this error text for a wrong password, and the test expects
        // that text as a toast.
        waitFor { ShadowToast.showedToast("Wrong email or password") }
        assertTrue("Sign in with email" in screen(activity))
        type(activity, "Password or temporary app code", "opt-in-2026")
        press(activity, "Sign in with email")
        waitFor { "Trail Notes" in screen(activity) }
        assertTrue("Budget Buddy" in screen(activity))
    }

    @Test fun googleSignInCreatesANewAccountUnlessSwitchedOff() {
        // settings is the service's live JSONObject, so changing it alters the next GET /config
        // answer without restarting the service.
        service.settings.put("google_auth_enabled", false)
        val activity = launch()
        press(activity, "Continue with Google")
        waitFor { ShadowToast.showedToast("Google sign-in is not configured yet") }
        service.settings.put("google_auth_enabled", true)
        press(activity, "Continue with Google")
        // The service creates an unknown Google account with a blank country, which leads to the
        // country confirmation.
        waitFor { "Confirm your country / region" in screen(activity) }
    }

    @Test fun deviceCardShowsTheRegisteredModelAndAndroidVersion() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 8")
        val activity = signInMaria()
        // One text joins the manufacturer and model, the Android release with its API level, and
        // the account's country.
        waitFor { "Google Pixel 8\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\nPortugal" in screen(activity) }
    }

    @Test fun onboardingAndChangeCountrySaveTheCountryShownOnTheDashboard() {
        val activity = signIn("tom@example.com", "first-day")
        waitFor { "Confirm your country / region" in screen(activity) }
        choose(activity, "Japan")
        press(activity, "Continue")
        // Polls until both the dashboard button and the saved country are shown, because saving
        // the country is asynchronous.
        waitFor { "Change country" in screen(activity) && screen(activity).any { it.endsWith("\nJapan") } }
        press(activity, "Change country")
        choose(activity, "Canada")
        press(activity, "Continue")
        waitFor { screen(activity).any { it.endsWith("\nCanada") } }
    }

    @Test fun assignmentIsJoinedThenConfirmedAndOpensItsOptInPage() {
        val activity = signInMaria()
        waitFor { "I joined the Google Play test" in screen(activity) }
        press(activity, "Open official Google Play test")
        // nextStartedActivity returns the Intent that Robolectric recorded, and nothing is
        // actually opened.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/apps/testing/com.example.budget", intent.dataString)
        press(activity, "I joined the Google Play test")
        waitFor { "Campaign day 3 · Joined" in screen(activity) }
        press(activity, "Confirm still opted in today")
        waitFor { "Confirmed today ✓" in screen(activity) }
    }

    @Test fun updateNoticeForANewerVersionAndRequiredForARaisedMinimum() {
        service.settings.put("version_code", 6)
        val activity = signInMaria()
        // Raising only version_code should give an update notice, not a forced update.
        waitFor { "Refresh" in screen(activity) && ShadowToast.showedToast("A DalveDor Tester update is available") }
        service.settings.put("min_supported_version_code", 6)
        press(activity, "Refresh")
        waitFor { ShadowToast.getTextOfLatestToast() == "A newer DalveDor Tester app is required" }
        // The count covers exactly the update notice and the required-version toast.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test fun signOutEndsTheSessionAndShowsSignIn() {
        val activity = signInMaria()
        waitFor { "Sign out" in screen(activity) }
        // Kept so the same token can be replayed after sign-out.
        val token = store().token()!!
        press(activity, "Sign out")
        waitFor { "Continue with Google" in screen(activity) }
        assertNull(store().token())
        store().saveToken(token)
        // Replaying the old token must get a 401, which shows that the service dropped the session
        // and the app did not only forget it.
        val refused = runCatching { runBlocking { ApiClient(store()).me() } }.exceptionOrNull() as ApiException
        assertEquals(401, refused.status)
    }

    @Test fun tokenTheServiceNoLongerAcceptsIsClearedAndSignInShown() {
        // The service holds no session for this token, so /me answers 401, and the app is expected
        // to clear the token and show sign-in.
        store().saveToken("expired-session")
        val activity = launch()
        waitFor { "Continue with Google" in screen(activity) }
        assertNull(store().token())
    }
}
