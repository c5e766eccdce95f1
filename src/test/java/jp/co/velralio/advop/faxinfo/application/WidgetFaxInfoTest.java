/*
 * End-to-end tests of the fax widget through PanelLauncher. They cover placing the widget, LED
 * events switching between one- and two-line messages, and the CER_STATE_FAX limit deciding
 * whether a tap is accepted. A tap asks the launcher whether the smart fax package exists. The
 * answer, or a three-second wait, leads to smart fax or legacy fax being opened through a
 * START_ACTIVITY broadcast, or to a refusal tone.
 */
package jp.co.velralio.advop.faxinfo.application;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.velralio.advop.faxinfo.R;
import jp.co.velralio.advop.faxinfo.acl.ACLApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PanelLauncher.LauncherAppWidgetManager.class, PanelLauncher.TextCanvas.class})
public class WidgetFaxInfoTest {

    // The broadcast's START_APP_INTENT extra carries the intent of the app to open.
    private static final String START_ACTIVITY = "jp.co.velralio.advop.legacyappmanager.ACTION_START_ACTIVITY";
    // Tone types recorded for an accepted tap and for a refused one.
    private static final int INPUT = 107;
    private static final int INVALID = 108;

    private final PanelLauncher launcher = new PanelLauncher();

    @After
    public void tearDown() {
        launcher.close();
    }

    // The idle look: one line saying no reception, both two-line views hidden, background alpha
    // 0xB2 and the plain drawable. A tap then adds no tone.
    private void assertNoReception() {
        ImageView back = (ImageView) launcher.view(R.id.sys_back_widgetfax);
        assertTrue(launcher.shows(R.id.one_message_1st, R.string.no_reception_file));
        assertEquals(View.INVISIBLE, launcher.view(R.id.two_message_1st).getVisibility());
        assertEquals(View.INVISIBLE, launcher.view(R.id.two_message_2nd).getVisibility());
        assertEquals(0xB2, back.getImageAlpha());
        assertEquals(R.drawable.sys_back_widgetfax_n, shadowOf(back.getDrawable()).getCreatedFromResId());
        // Compares counts rather than lists, because earlier steps in a test may already have
        // played tones.
        int played = launcher.tones().size();
        launcher.tap();
        assertEquals(played, launcher.tones().size());
    }

    /** A fax arrived, the function is not limited and the tap has asked the launcher. */
    private void tapWithFax() {
        // Afterwards INPUT has played and the icon query is out, but nothing is opened until an
        // answer or the timeout.
        launcher.place();
        launcher.led(28, 1);
        launcher.send(new Intent(WidgetFaxInfo.CER_STATE_FAX).putExtra("limit_func_fax", 0));
        launcher.tap();
    }

    private Intent startedApp() {
        List<Intent> started = launcher.sent(START_ACTIVITY);
        // Exactly one app start is expected; its parcelable extra is the app intent.
        assertEquals(1, started.size());
        return started.get(0).getParcelableExtra("jp.co.velralio.advop.legacyappmanager.START_APP_INTENT");
    }

    private void assertLegacyFaxStarted() {
        Intent legacy = startedApp();
        // Legacy fax is reached through its service class, with the type and icon_code extras the
        // service sets.
        assertEquals(WidgetFaxInfoService.LEGACY_SERVICE_CLASS, legacy.getComponent().getClassName());
        assertEquals(2, legacy.getIntExtra("type", -1));
        assertEquals(4, legacy.getIntExtra("icon_code", -1));
    }

    @Test
    public void placingTheWidgetStartsTheServiceAndDrawsNoReception() {
        launcher.place();

        // Placing starts the service in the foreground and asks for CER_STATE once with
        // CER_STATE_ASK.
        assertNotNull(shadowOf(launcher.service()).getLastForegroundNotification());
        assertEquals(1, launcher.sent("jp.co.velralio.advop.auth.CER_STATE_ASK").size());
        assertNoReception();
    }

    @Test
    public void removedWidgetIsNoLongerRedrawn() {
        launcher.place();
        launcher.toWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        // After DISABLED, a new message still leaves the no-reception look, so the service no
        // longer redraws this widget.
        launcher.led(28, 1);

        assertNoReception();
    }

    @Test
    public void faxLedsShowOneOrTwoMessagesAndTheWidgetTurnsTappable() {
        launcher.place();

        launcher.led(28, 1);
        ImageView back = (ImageView) launcher.view(R.id.sys_back_widgetfax);
        assertTrue(launcher.shows(R.id.one_message_1st, R.string.fax_banner_msg_conf_reception));
        assertEquals(0xFF, back.getImageAlpha());
        assertEquals(R.drawable.selector_background, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertTrue(back.hasOnClickListeners());

        // A second message switches to the two-line layout: LED 28's message first, LED 30's
        // second.
        launcher.led(30, 1);
        assertEquals(View.INVISIBLE, launcher.view(R.id.one_message_1st).getVisibility());
        assertTrue(launcher.shows(R.id.two_message_1st, R.string.fax_banner_msg_conf_reception));
        assertTrue(launcher.shows(R.id.two_message_2nd, R.string.fax_banner_msg_alt_reception));

        // Clearing both LEDs brings back the idle look, including the tap that does nothing.
        launcher.led(28, 0);
        launcher.led(30, 0);
        assertNoReception();
    }

    @Test
    public void loginInitialiseClearsTheReceivedFaxes() {
        launcher.place();
        launcher.led(28, 2);
        assertTrue(launcher.shows(R.id.one_message_1st, R.string.fax_banner_msg_memlock_reception));

        // Login initialisation clears the message even though no LED was cleared.
        launcher.send(new Intent(WidgetFaxInfo.AUTH_LOGIN_INITIALIZE));

        assertNoReception();
    }

    @Test
    public void localeChangeRedrawsTheWidget() {
        launcher.place();
        // Otherwise Robolectric reuses the view objects on update, and assertNotSame could not
        // tell whether the widget was rebuilt.
        shadowOf(AppWidgetManager.getInstance(launcher.app)).setAlwaysRecreateViewsDuringUpdate(true);
        View before = launcher.view(R.id.one_message_1st);

        launcher.send(new Intent(Intent.ACTION_LOCALE_CHANGED));

        assertNotSame(before, launcher.view(R.id.one_message_1st));
        assertNoReception();
    }

    @Test
    public void onlyAFunctionThatIsNotLimitedLetsATapOpenAnApp() {
        launcher.place();
        launcher.led(28, 1);

        // Limits 1 and 2 each refuse the tap with INVALID; only 0 plays INPUT.
        launcher.send(new Intent(WidgetFaxInfo.CER_STATE_FAX).putExtra("limit_func_fax", 1));
        launcher.tap();
        launcher.send(new Intent(WidgetFaxInfo.CER_STATE_FAX).putExtra("limit_func_fax", 2));
        launcher.tap();
        assertEquals(asList(INVALID, INVALID), launcher.tones());

        launcher.send(new Intent(WidgetFaxInfo.CER_STATE_FAX).putExtra("limit_func_fax", 0));
        launcher.tap();
        assertEquals(asList(INVALID, INVALID, INPUT), launcher.tones());
    }

    @Test
    public void tapAsksTheLauncherWhetherSmartFaxIsThere() {
        tapWithFax();

        assertEquals(asList(INPUT), launcher.tones());
        // The query names this package as the asker and SMARTFAX_PKG as the package to check.
        List<Intent> asked = launcher.sent(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE);
        assertEquals(1, asked.size());
        assertEquals(launcher.app.getPackageName(), asked.get(0).getStringExtra("package_name"));
        assertEquals(WidgetFaxInfoService.SMARTFAX_PKG, asked.get(0).getStringExtra("check_package"));
    }

    @Test
    public void tapIsInvalidWithoutAnEnabledAppOrAMessage() {
        launcher.place();
        // A click before any message is refused. With a message and limit 0 but both apps
        // disabled, the tap is refused too and no query goes out.
        launcher.send(new Intent(WidgetFaxInfoService.CLICKED_WIDGET));
        launcher.led(28, 1);
        launcher.send(new Intent(WidgetFaxInfo.CER_STATE_FAX).putExtra("limit_func_fax", 0));
        ACLApp.setAllEnable(asList(ACLApp.LEGACY_FAX.getId(), ACLApp.SMART_FAX.getId()), false);
        launcher.tap();

        assertEquals(asList(INVALID, INVALID), launcher.tones());
        assertTrue(launcher.sent(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE).isEmpty());
    }

    // Plays the launcher's reply for SMARTFAX_PKG. Existance 0 lets smart fax open when it is
    // enabled; with 1 the service turns to legacy fax.
    private void answer(int existance) {
        launcher.send(new Intent(WidgetFaxInfo.GET_PACKAGE_ICON_EXISTANCE_RES)
                .putExtra("check_package", WidgetFaxInfoService.SMARTFAX_PKG)
                .putExtra("existance", existance));
    }

    @Test
    public void launcherAnswerStartsSmartFaxWithTheReceivedType() {
        tapWithFax();
        answer(0);

        Intent smartFax = startedApp();
        assertEquals(WidgetFaxInfoService.SMARTFAX_ACT, smartFax.getComponent().getClassName());
        assertEquals(launcher.app.getPackageName(), smartFax.getStringExtra("package_name"));
        assertEquals("personal", smartFax.getStringExtra("type"));
        // The flags must be exactly these two, and a START_ACTIVTY_INFO broadcast goes with the
        // start.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, smartFax.getFlags());
        assertEquals(1, launcher.sent("com.android.launcher.action.START_ACTIVTY_INFO").size());
    }

    @Test
    public void launcherAnswerFallsBackToLegacyFaxThenToTheInvalidTone() {
        tapWithFax();
        // SMART_FAX is disabled after the tap but before the answer, so the ACL is read when the
        // reply arrives and legacy fax opens.
        ACLApp.setEnable(ACLApp.SMART_FAX, false);
        answer(0);
        assertLegacyFaxStarted();

        ACLApp.setEnable(ACLApp.SMART_FAX, true);
        ACLApp.setEnable(ACLApp.LEGACY_FAX, false);
        // In the second round legacy fax is disabled and the answer is 1, so INVALID plays and the
        // START_ACTIVITY count stays at the first round's 1.
        launcher.tap();
        answer(1);
        assertEquals(asList(INPUT, INPUT, INVALID), launcher.tones());
        assertEquals(1, launcher.sent(START_ACTIVITY).size());
    }

    @Test
    public void noAnswerWithinThreeSecondsStartsLegacyFax() {
        tapWithFax();

        // At 2999 ms nothing has opened; one more millisecond reaches 3000 and the timeout opens
        // legacy fax.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(launcher.sent(START_ACTIVITY).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertLegacyFaxStarted();
    }

    @Test
    public void noAnswerWithLegacyFaxDisabledPlaysTheInvalidTone() {
        tapWithFax();
        ACLApp.setEnable(ACLApp.LEGACY_FAX, false);

        // The timeout with legacy fax disabled plays INVALID and opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(asList(INPUT, INVALID), launcher.tones());
        assertTrue(launcher.sent(START_ACTIVITY).isEmpty());
    }
}
