/*
 * Gives tests one object that owns the application, the provider's ComponentName and the single
 * service controller. Every public action ends in run(), so an assert sees the state only after
 * queued receivers, service starts and handler-thread work are done. The two shadows must be
 * listed in a test's @Config for redraws and shows() to work. The constructor resets ACLApp and
 * grants the CER_STATE permission, and close() must be called after each test.
 */
package jp.co.velralio.advop.faxinfo.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToneGenerator;

import jp.co.velralio.advop.faxinfo.acl.ACLApp;

/**
 * Plays the panel's launcher for the tests: places the widget, runs the service intents that
 * Robolectric only records through WidgetFaxInfoService, taps the widget's own view and reads
 * what the widget broadcast and the tones it played.
 */
public class PanelLauncher {

    /** Hands a provider-wide update to the placed widgets, as the launcher's widget host does. */
    @Implements(AppWidgetManager.class)
    public static class LauncherAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every id bound to the provider and applies the views to each, so a
            // provider-wide update redraws the widget that place bound.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Notes the text drawn on a bitmap in the bitmap's description, for {@link #shows}. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // Puts each drawn string on its own line, so the description ends with the text drawn
            // last; shows() compares only that last line.
            appendDescription("\n" + text);
        }
    }

    /**
     * place binds this id and view() reads it back.
     */
    static final int WIDGET_ID = 7;
    /** Held by the panel's auth service, the sender of CER_STATE. */
    public static final String CER_STATE_PERMISSION = "jp.co.velralio.advop.faxinfo.permission.CER_STATE";

    public final Application app = RuntimeEnvironment.getApplication();
    final ComponentName provider = new ComponentName(app, WidgetFaxInfo.class);
    /**
     * Null until run() sees the first service start. After that one controller takes every later
     * start, like a single running service.
     */
    private ServiceController<WidgetFaxInfoService> controller;

    public PanelLauncher() {
        // ACLApp keeps its state in a static set: start every test as the class loads it
        for (ACLApp acl : ACLApp.values()) {
            ACLApp.setEnable(acl, false);
        }
        // Lets CER_STATE broadcasts reach the receiver; tests revoke it with denyPermissions.
        shadowOf(app).grantPermissions(CER_STATE_PERMISSION);
    }

    /** Binds a widget id and sends APPWIDGET_ENABLED and APPWIDGET_UPDATE to the provider. */
    public PanelLauncher place() {
        // Binding comes before the broadcasts so the update finds the id. ENABLED is sent before
        // UPDATE, as on a first placement.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider);
        toWidget(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        toWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        return this;
    }

    /** Sends a launcher broadcast straight to the provider, as AppWidgetService does. */
    void toWidget(String action) {
        // The explicit component sends the broadcast only to the provider, and the id array lists
        // just WIDGET_ID.
        send(new Intent(action).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
    }

    /** Broadcasts the intent, then runs whatever it started until the widget is drawn. */
    public void send(Intent intent) {
        app.sendBroadcast(intent);
        // Runs after every broadcast, so callers never need to idle loopers themselves.
        run();
    }

    /** The fax unit's LED broadcast. */
    public void led(int ledNo, int ctlType) {
        send(new Intent(WidgetFaxInfo.FAX_STATE_CHANGED).putExtra("led_no", ledNo).putExtra("ctl_type", ctlType));
    }

    /** Taps the widget's background as a person would. */
    public void tap() {
        // Fires the click the widget set on its background; run() then handles the service start
        // the click causes.
        view(jp.co.velralio.advop.faxinfo.R.id.sys_back_widgetfax).performClick();
        run();
    }

    void run() {
        // Idles the main looper first so queued receivers execute and record their service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops until no start is left, so starts recorded while earlier ones are handled are
        // delivered too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null) {
                // The first started intent also creates the service. The idle lets main-looper
                // work posted by onCreate finish before the first command.
                controller = Robolectric.buildService(WidgetFaxInfoService.class, started).create();
                shadowOf(Looper.getMainLooper()).idle();
            }
            controller.withIntent(started).startCommand(0, 0);
        }
        // The service or its thread may not exist yet. Idling the thread's looper finishes work
        // posted to it before asserts read the widget.
        if (service() != null && service().mHandlerThread != null) {
            shadowOf(service().mHandlerThread.getLooper()).idle();
        }
    }

    WidgetFaxInfoService service() {
        return controller == null ? null : controller.get();
    }

    View view(int id) {
        // Works only after place, since the view tree exists only for the bound id.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID).findViewById(id);
    }

    /** Whether the image view is shown with the string drawn on its bitmap. */
    boolean shows(int viewId, int stringId) {
        ImageView image = (ImageView) view(viewId);
        // Assumes a BitmapDrawable; any other drawable throws ClassCastException.
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return image.getVisibility() == View.VISIBLE
                && shadowOf(drawn).getDescription().endsWith("\n" + app.getString(stringId));
    }

    /** The broadcasts the widget sent with this action, oldest first. */
    public List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Scans every broadcast the application sent, including the launcher's own send calls, so
        // only ask for actions the launcher itself never sends.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The tone codes played so far. */
    public List<Integer> tones() {
        List<Integer> played = new ArrayList<Integer>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            played.add(tone.type());
        }
        return played;
    }

    /** Destroys the service with the test, ending its "sub" thread. */
    public void close() {
        // Null when no service ever started, as in tests that never place the widget.
        if (controller != null) {
            controller.destroy();
        }
    }
}
