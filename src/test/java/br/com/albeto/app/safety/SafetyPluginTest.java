/*
 * Exercises the SOS safety plugin end to end through the web layer, under Robolectric with a
 * shadowed SMS radio. Each test drives calls named "Safety" and reads replies as answers carrying
 * resolved, data or an error code. Alert tests move on only by advancing the main looper's clock,
 * which runs the countdown, send time limits and retries. Alert screens are taken from the
 * application's queue of started activities, and the shared alert object is cancelled after every
 * test.
 */
package br.com.albeto.app.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import br.com.albeto.app.R;
import br.com.albeto.safety.SosActivity;
import br.com.albeto.safety.SosAlert;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import stubs.console.Contacts;
import stubs.console.SmsRadio;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsRadio.class)
public class SafetyPluginTest {
    private WebLayer web;
    private Application app;

    @Before
    public void setUp() {
        web = WebLayer.start();
        app = web.activity.getApplication();
        // Installed for each test on the application behind that test's fresh web layer, so every
        // test starts from its own radio setup.
        SmsRadio.install(app);
    }

    @After
    public void tearDown() {
        // SosAlert.INSTANCE is one shared object, so an alert still counting down or retrying here
        // would leak into the next test without this cancel.
        SosAlert.INSTANCE.cancel();
    }

    /**
     * Three contacts are saved, the third with a blank phone; the get in settingsAreSavedAndRead
     * returns only two, so a blank number is dropped on save.
     */
    private void saveContacts() {
        WebLayer.Answer saved = web.send("Safety", "save", "{\"enabled\":true,\"contacts\":["
                + "{\"name\":\"Ana\",\"phone\":\"+5511987654321\"},{\"name\":\"Bia\",\"phone\":\"+5521912345678\"},"
                + "{\"name\":\"Sem\",\"phone\":\" \"}]}");
        web.answerPermissions(true); // SMS and notifications are asked once SOS is on
        // Checked only after the permission prompt is answered, since the save is expected to
        // settle once that prompt, which it raised, is answered.
        assertTrue(saved.resolved);
    }

    /** The SOS screen the alert opened, created and shown. */
    private SosActivity screen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started.getComponent() == null) started = shadowOf(app).getNextStartedActivity(); // permission dialogs
        assertEquals(SosActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist for
        // findViewById.
        return Robolectric.buildActivity(SosActivity.class, started).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task posted for that span, which is
        // how countdowns and retries advance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void settingsAreSavedAndRead() throws Exception {
        saveContacts();
        JSONObject config = web.call("Safety", "get", "{}").data;
        assertTrue(config.getBoolean("enabled"));
        // True here because saveContacts granted the permissions it was asked for.
        assertTrue(config.getBoolean("smsPermission"));
        assertEquals(2, config.getJSONArray("contacts").length());
        // Index 1 is the second saved contact, so saved order is kept.
        assertEquals("+5521912345678", config.getJSONArray("contacts").getJSONObject(1).getString("phone"));
        // A save with an empty contact list and no enabled flag is refused with this code.
        assertEquals("invalid_argument", web.call("Safety", "save", "{\"contacts\":[]}").code);
    }

    @Test
    public void regionAndPhoneNumbers() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        JSONObject region = web.call("Safety", "region", "{}").data;
        assertEquals("BR", region.getString("country"));
        // The SIM's lower-case "br" comes back upper-case, tagged as taken from the SIM.
        assertEquals("sim", region.getString("source"));
        // A national number with no country code is read against the SIM region and returned in
        // E.164 form.
        assertEquals("+5511987654321", web.call("Safety", "normalizePhone", "{\"number\":\"(11) 98765-4321\"}").data.getString("e164"));
        // An explicit lower-case region overrides the SIM one for this number.
        assertEquals("+351912345678", web.call("Safety", "normalizePhone", "{\"number\":\"912 345 678\",\"region\":\"pt\"}").data.getString("e164"));
        assertEquals("invalid", web.call("Safety", "normalizePhone", "{\"number\":\"12\"}").code);
    }

    @Test
    public void aPickedContactComesBackWithItsNumber() throws Exception {
        // The name has surrounding spaces and the number is in national form; the reply trims the
        // first and normalises the second against the SIM region.
        Uri ana = Contacts.add(app, " Ana Lima ", "(11) 98765-4321");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        WebLayer.Answer picked = web.send("Safety", "pickContact", "{}");
        assertEquals(Intent.ACTION_PICK, web.startedActivity().getAction());
        // The picked contact's URI comes back as the activity result, which completes the pending
        // answer.
        web.answerActivity(Activity.RESULT_OK, new Intent().setData(ana));
        assertEquals("Ana Lima", picked.data.getString("name"));
        assertEquals("+5511987654321", picked.data.getString("e164"));
    }

    @Test
    public void aTestAlertCountsDownAndIsCancelledOrEndsWithoutSms() {
        assertTrue(web.call("Safety", "testAlert", "{}").resolved);
        SosActivity sos = screen();
        // The countdown starts at 30; after 10.3 s it shows 20, ten whole seconds later.
        assertEquals("30", text(sos, R.id.sos_countdown));
        idle(10_300);
        assertEquals("20", text(sos, R.id.sos_countdown));
        sos.findViewById(R.id.sos_im_ok).performClick();
        assertEquals(SosAlert.Phase.CANCELLED, SosAlert.INSTANCE.getState().getPhase());
        assertTrue(sos.isFinishing());

        saveContacts();
        web.call("Safety", "testAlert", "{}");
        SosActivity again = screen();
        // 31 s runs past the 30 s countdown, so the test alert ends by itself.
        idle(31_000);
        assertEquals("Teste concluído", text(again, R.id.sos_title));
        // Null means no multipart SMS went out at any point in this test.
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void aRealAlertTextsEveryContactAndRetriesAnUnconfirmedOne() throws Exception {
        saveContacts();
        SmsRadio.signal = false; // no send is confirmed but the ones below
        SosAlert.trigger(app, -23.5, -46.6, false);
        SosActivity sos = screen();
        // Pressing send skips the countdown and texts every contact at once.
        sos.findViewById(R.id.sos_send).performClick();

        ShadowSmsManager.TextMultipartParams last = sms().getLastSentMultipartTextMessageParams();
        assertEquals("+5521912345678", last.getDestinationAddress());
        // Coordinates are written with six decimals, so -23.5 becomes -23.500000.
        assertTrue(String.join("", last.getParts()).contains("https://maps.google.com/?q=-23.500000,-46.600000"));
        // Firing each part's sent intent with RESULT_OK confirms only the message to the second
        // contact.
        for (PendingIntent sent : last.getSentIntents()) sent.send(app, Activity.RESULT_OK, null);
        // Lets the main looper handle the delivered sent intents before the screen is read.
        idle(100);
        assertEquals("Alerta enviado — ainda tentando os outros contatos", text(sos, R.id.sos_title));
        assertEquals("SMS enviado para: Bia\nEnviando SMS para: Ana", text(sos, R.id.sos_info));

        // Ana's send is never confirmed: after the time limit and the first back-off it goes again.
        idle(90_000);
        assertEquals("SMS enviado para: Bia\nFalhou para: Ana — tentando de novo", text(sos, R.id.sos_info));
        idle(15_000);
        assertEquals("+5511987654321", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        idle(500_000); // three retries, then it gives up
        assertEquals("SMS enviado para: Bia\nFalhou para: Ana", text(sos, R.id.sos_info));
        assertEquals("Alerta enviado", text(sos, R.id.sos_title));
    }

    private ShadowSmsManager sms() {
        return shadowOf(app.getSystemService(SmsManager.class));
    }
}
