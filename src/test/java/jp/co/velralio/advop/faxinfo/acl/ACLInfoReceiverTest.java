/*
 * Checks how the CER_STATE broadcast drives ACLApp's per-app enable flags and the service's
 * function limit. PanelLauncher delivers each broadcast and runs the services it starts before the
 * asserts. ACLApp keeps static state, and PanelLauncher's constructor resets it to all disabled,
 * so every test starts with nothing enabled. tearDown destroys any service the launcher built, so
 * its thread ends with the test.
 */
package jp.co.velralio.advop.faxinfo.acl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.velralio.advop.faxinfo.application.PanelLauncher;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanelLauncher.LauncherAppWidgetManager.class)
public class ACLInfoReceiverTest {

    private static final String CER_STATE = "jp.co.velralio.advop.auth.CER_STATE";

    private final PanelLauncher launcher = new PanelLauncher();

    @After
    public void tearDown() {
        launcher.close();
    }

    private static Intent cerState(String... disabled) {
        return new Intent(CER_STATE).putStringArrayListExtra("disable_app_list", new ArrayList<String>(asList(disabled)));
    }

    @Test
    public void aclListDisablesTheListedAppsAndEnablesTheRest() {
        launcher.place();

        // Only SMART_FAX is listed, so the receiver disables it and enables LEGACY_FAX, which
        // started disabled.
        launcher.send(cerState(ACLApp.SMART_FAX.getId()));
        assertTrue(ACLApp.LEGACY_FAX.isEnable());
        assertFalse(ACLApp.SMART_FAX.isEnable());

        launcher.send(cerState(ACLApp.LEGACY_FAX.getId(), ACLApp.SMART_FAX.getId()));
        assertFalse(ACLApp.hasEnableApp());

        // With no disable_app_list extra at all, both apps end up enabled again.
        launcher.send(new Intent(CER_STATE));
        assertTrue(ACLApp.LEGACY_FAX.isEnable());
        assertTrue(ACLApp.SMART_FAX.isEnable());

        // a sender without the CER_STATE permission changes nothing
        shadowOf(launcher.app).denyPermissions(PanelLauncher.CER_STATE_PERMISSION);
        launcher.send(cerState(ACLApp.SMART_FAX.getId()));
        assertTrue(ACLApp.SMART_FAX.isEnable());
    }

    @Test
    public void cerStateCarryingTheFunctionLimitReachesTheService() {
        launcher.place();
        // LED 28 with ctl_type 1 leaves one received message, so the tap has something to open.
        // Limit 0 then lets it play the tone WidgetFaxInfoTest calls INPUT instead of being
        // refused.
        launcher.led(28, 1);

        launcher.send(new Intent(CER_STATE).putExtra("limit_func_fax", 0));
        launcher.tap();

        assertEquals(asList(107), launcher.tones());
    }

    @Test
    public void aclAppRules() {
        // Runs without place, from the all-disabled state the constructor leaves. A null app or
        // null list returns false and changes nothing. setEnable returns true only when the flag
        // actually changes, so the repeated call returns false. setAllEnable with an empty list
        // and false enables every app and returns true.
        assertFalse(ACLApp.hasEnableApp());
        assertFalse(ACLApp.SMART_FAX.isEnable());
        assertFalse(ACLApp.setEnable(null, true));
        assertFalse(ACLApp.setAllEnable(null, false));
        assertFalse(ACLApp.hasEnableApp());

        assertTrue(ACLApp.setEnable(ACLApp.SMART_FAX, true));
        assertFalse(ACLApp.setEnable(ACLApp.SMART_FAX, true));
        assertTrue(ACLApp.hasEnableApp());
        assertTrue(ACLApp.SMART_FAX.isEnable());
        assertFalse(ACLApp.LEGACY_FAX.isEnable());

        assertTrue(ACLApp.setAllEnable(Collections.<String>emptyList(), false));
        assertTrue(ACLApp.LEGACY_FAX.isEnable());
    }

    @Test
    public void receiverIgnoresOtherActions() {
        // Enables both apps first, so any handling of the foreign action would show up as a
        // disabled app or a started service.
        ACLApp.setAllEnable(Collections.<String>emptyList(), false);
        Intent other = cerState(ACLApp.LEGACY_FAX.getId(), ACLApp.SMART_FAX.getId())
                .setAction("jp.co.velralio.advop.auth.OTHER").putExtra("limit_func_fax", 0);

        // Calls onReceive directly instead of broadcasting, so no permission check applies and
        // only the receiver's own action check decides.
        new ACLInfoReceiver().onReceive(launcher.app, other);

        assertTrue(ACLApp.LEGACY_FAX.isEnable());
        assertTrue(ACLApp.SMART_FAX.isEnable());
        assertNull(shadowOf(launcher.app).getNextStartedService());
    }
}
