/*
 * Checks that GeneralUtil's keyed encrypt and decrypt make a round trip, including non-ASCII text,
 * and that every failed decrypt gives an empty string. It also checks the version strings read
 * from the app and the platform.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Build;

import com.drasano.goodevil.utils.GeneralUtil;

import org.junit.Test;

public class GeneralUtilTest extends AppHost
{
    private GeneralUtil general()
    {
        return (GeneralUtil) GeneralUtil.getInstance();
    }

    @Test
    public void decryptGivesBackWhatEncryptSealed()
    {
        for (String text : new String[] {"level=12;gold=3400", "Héllo, 世界 ✓"})
        {
            String sealed = general().encrypt(text, "s3cret");
            // Sealing the same text with the same key twice gives different output, yet decrypt
            // still recovers the text.
            assertNotEquals(sealed, general().encrypt(text, "s3cret"));
            assertEquals(text, general().decrypt(sealed, "s3cret"));
        }
    }

    @Test
    public void decryptGivesNothingForAWrongKeyOrBadText()
    {
        String sealed = general().encrypt("level=12", "s3cret");
        // A wrong key, text that is not Base64, a four-character input and one altered character
        // all give the empty string rather than an exception.
        assertEquals("", general().decrypt(sealed, "other"));
        assertEquals("", general().decrypt("not*base64", "s3cret"));
        assertEquals("", general().decrypt("AAAA", "s3cret"));
        char[] altered = sealed.toCharArray();
        // Swaps the character at index 20 for another Base64 letter, so the string still decodes
        // but its content changes.
        altered[20] = (altered[20] == 'A') ? 'B' : 'A';
        assertEquals("", general().decrypt(new String(altered), "s3cret"));
    }

    @Test
    public void appInfoComesFromTheManifestAndBuild()
    {
        // These expect versionName 1.0 and versionCode 1 in the manifest Robolectric loads.
        assertEquals("1.0", general().getAppVersion());
        assertEquals("1", general().getAppBuildNumber());
        assertEquals(Build.VERSION.RELEASE, general().getOsVersion());
    }
}
