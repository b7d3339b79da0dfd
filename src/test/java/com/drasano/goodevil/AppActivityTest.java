/*
 * After AppHost has launched AppActivity, checks that each helper's getInstance gives a non-null
 * value. It checks that four of those helpers logged their construction during this launch, and
 * that the engine's GL view is the activity's content. It also checks that the push registration
 * service was the next service started.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.drasano.goodevil.helper.IAPHelper;
import com.drasano.goodevil.utils.DeviceUtil;
import com.drasano.goodevil.utils.GeneralUtil;
import com.drasano.goodevil.utils.networking.NetworkMonitor;
import com.drasano.goodevil.utils.notification.LocalNotificationHelper;
import com.drasano.goodevil.utils.notification.SWRegistrationIntentService;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start: `mvn test -Dtest=AppActivityTest` launches the app and prints its log. */
public class AppActivityTest extends AppHost
{
    @Test
    public void startCreatesTheHelpersShowsTheEngineAndRegistersForPush()
    {
        for (Object helper : new Object[] {IAPHelper.getInstance(), DeviceUtil.getInstance(), GeneralUtil.getInstance(),
                NetworkMonitor.getInstance(), LocalNotificationHelper.getInstance()})
        {
            assertNotNull(helper);
        }
        // the helpers above outlive a test: their log shows this launch made them
        for (String helper : new String[] {"DeviceUtil", "GeneralUtil", "NetworkMonitor", "LocalNotificationHelper"})
        {
            // Reads entry 0 of each tag, so the construction message must be the first thing that
            // helper logged.
            assertEquals("Construct " + helper, ShadowLog.getLogsForTag(helper).get(0).msg);
        }
        assertSame(Cocos2dxGLSurfaceView.getInstance(), shadowOf(activity).getContentView());
        // getNextStartedService returns the earliest start not yet read, so the registration
        // service must be the first service started.
        assertEquals(SWRegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
