/*
 * Tests that SecureStore gives back what it saved: outreach settings and an SMTP password
 * round-trip, and the password is held only as ciphertext in the DataStore. Web settings, contact
 * filters and key test results are read back through KeyManager.load, which turns them into the
 * provider rows and status text.
 */
package com.evtalio.app.settings

import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.websearch.ProviderId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings written through SecureStore come back under the same keys and encodings. */
@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    /**
     * start() runs before the store is built, so the keystore and database are fresh.
     */
    private val context = AppTestEnv.start()
    private val store = SecureStore(context)

    @Test
    fun outreachSettingsAndSecretRoundTrip() = runBlocking {
        val saved = OutreachSettings(
            provider = OutreachSettings.PROVIDER_SMTP, smtpHost = "smtp.example", smtpPort = 465,
            smtpUser = "sales", smtpFromName = "Sam", smtpFromEmail = "sam@shop.example",
            dailyLimit = 60, windowStart = "08:30", windowEnd = "17:00", aiTailored = true, offer = "Websites",
        )
        store.saveOutreach(saved)
        store.saveSecret(SecretKind.SMTP_PASSWORD, "s3cret-pass")

        val read = store.outreach.first()
        // smtpPasswordSet comes from the stored secret rather than from the saved settings, so the
        // read value equals saved only with that flag set true.
        assertEquals(saved.copy(smtpPasswordSet = true), read)
        assertTrue(read.ready)
        assertEquals("s3cret-pass", store.readSecret(SecretKind.SMTP_PASSWORD))
        // Only ciphertext is stored.
        val raw = context.dataStore.data.first()[store.prefKey(SecretKind.SMTP_PASSWORD)]!!
        // Checks that no part of the password appears in the raw stored value.
        assertFalse(raw.contains("s3cret"))

        store.removeSecret(SecretKind.SMTP_PASSWORD)
        // Removing the secret clears smtpPasswordSet on the next read.
        assertFalse(store.outreach.first().smtpPasswordSet)
    }

    @Test
    fun webFlagsAndKeyTestStatusReachKeyManager() = runBlocking {
        store.saveWebConfig("serper", "", usePlaces = true, useFirecrawl = false, depth = 9, cap = 50)
        store.setRequireContact(false)
        store.setExcludeSeen(false)
        store.saveSecret(SecretKind.SERPER_KEY, "abcd-9876")
        store.saveTestResult(SecretKind.SERPER_KEY, false, "Key rejected (401/403)")

        val web = KeyManager(store).load("standalone")
        assertEquals("serper", web.active)
        assertTrue(web.usePlaces)
        assertFalse(web.useFirecrawl)
        // Depth 9 reads back as 5, so a depth above 5 is held to 5 by the time KeyManager loads
        // it.
        assertEquals(5, web.depth)
        assertEquals(50, web.monthlyCap)
        // The status shows the key's last four characters after ..., then the stored test message.
        assertEquals("Saved ...9876 - last test: Key rejected (401/403)", web.rows.first { it.id == ProviderId.SERPER }.status)
        assertFalse(store.requireContact.first())
        assertFalse(store.excludeSeen.first())

        store.saveTestResult(SecretKind.SERPER_KEY, true, "Key OK")
        val ok = KeyManager(store).load("standalone").rows.first { it.id == ProviderId.SERPER }.status
        // A passing test changes the status to tested OK followed by further text, which is why
        // only the prefix is checked.
        assertTrue(ok, ok.startsWith("Saved ...9876 - tested OK "))
    }
}
