package com.drasano.goodevil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * The host's part: Android is Robolectric here, Google Play's billing service is its stand-in with
 * a catalogue of two products, and the native side is ShadowIAPHelper. Launches AppActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIAPHelper.class)
public abstract class AppHost
{
    protected AppActivity activity;

    @Before
    public void launch() throws Exception
    {
        ShadowLog.stream = System.out;
        ShadowIAPHelper.results.clear();
        serveBilling(stocked(new InAppBillingStandIn()));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Fills the billing service's catalogue, as the Play Console would. */
    protected static <T extends InAppBillingStandIn> T stocked(T billing) throws Exception
    {
        billing.addProduct("gem_pack", "inapp", "$0.99", "USD", "Gem Pack", "A pack of gems");
        billing.addProduct("gold_pack", "inapp", "$1.99", "USD", "Gold Pack", "A pack of gold");
        return billing;
    }

    /** Makes the binder the one that binding Google Play's billing service gives. */
    protected static void serveBilling(IBinder binder)
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), binder);
    }

    /** Runs the main looper until done is true, while worker threads do their part. */
    protected static void await(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next answer that IAPHelper sent the native side. */
    protected static Object[] nativeResult() throws Exception
    {
        await(() -> !ShadowIAPHelper.results.isEmpty());
        return ShadowIAPHelper.results.remove(0);
    }
}
