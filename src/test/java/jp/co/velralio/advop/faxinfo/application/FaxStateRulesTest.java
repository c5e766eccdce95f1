/*
 * Checks the received-fax state kept by WidgetFaxInfoService, first on ReceivedState objects built
 * directly and then as LED events update the service's mReceivedState. The service is created
 * without the launcher and onFaxStateChanged is called synchronously, so results can be read at
 * once. tearDown destroys the service.
 */
package jp.co.velralio.advop.faxinfo.application;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.advop.faxinfo.resource.ReceivedState;

@RunWith(RobolectricTestRunner.class)
public class FaxStateRulesTest {

    private final WidgetFaxInfoService service = Robolectric.buildService(WidgetFaxInfoService.class).create().get();

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Sends one LED event and asserts the type and message count it leaves. The calls build on
     * each other, so every expectation depends on the ones before it.
     */
    private void led(int ledNo, int ctlType, String type, int count) {
        service.onFaxStateChanged(new Intent(WidgetFaxInfo.FAX_STATE_CHANGED).putExtra("led_no", ledNo).putExtra("ctl_type", ctlType));
        assertEquals(type, service.mReceivedState.getType());
        assertEquals(count, service.mReceivedState.getReceivedMsgNum());
    }

    @Test
    public void receivedStateCountsAndOrdersTheMessages() {
        // The count is the number of true flags. The type follows the first true flag, in the
        // order personal, memory_lock, substitute, or is none when all three are false.
        assertEquals("personal", new ReceivedState(true, true, true).getType());
        assertEquals(3, new ReceivedState(true, true, true).getReceivedMsgNum());
        assertEquals("memory_lock", new ReceivedState(false, true, true).getType());
        assertEquals("substitute", new ReceivedState(false, false, true).getType());
        assertEquals("none", new ReceivedState(false, false, false).getType());
    }

    @Test
    public void ledsSetTheReceivedState() {
        // Trace: 28/1 gives personal with count 1. 28/2 replaces it by memory_lock, still count 1.
        // 30/1 adds a second message. 29/1 and 30/2 change neither type nor count. 28/1 brings
        // personal back. 28/0 clears it and leaves only LED 30's message, shown as substitute.
        // 30/0 clears everything.
        led(28, 1, "personal", 1);
        led(28, 2, "memory_lock", 1);
        led(30, 1, "memory_lock", 2);
        led(29, 1, "memory_lock", 2);
        led(30, 2, "memory_lock", 2);
        led(28, 1, "personal", 2);
        led(28, 0, "substitute", 1);
        led(30, 0, "none", 0);
    }
}
