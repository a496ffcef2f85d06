/*
 * Feeds incoming SMS broadcasts to the app and checks what happens to an activation code found in
 * them. The code must be broadcast, fill the activation screen and be verified, which leads to the
 * home screen. Messages are encoded as the PDU the platform delivers and sent with sendBroadcast,
 * and the test then collects the app's own broadcasts that carry the code. A second test pins the
 * text rules of ActivationCodeExtractor and which numbers Operators treats as short codes.
 */
package com.lanrarix.android.app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.ActivationActivity_;
import com.lanrarix.android.app.activity.HomeActivity;
import com.lanrarix.android.app.http.LanrarixClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmsActivationTest extends AppTestSupport {

    /** A GSM SMS-DELIVER PDU from sender 1234 with the text in UCS-2. */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The text is written as UTF-16BE, and its byte count goes in the single byte just before
        // it, so texts must stay within 255 bytes, about 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x42, 0x10, 0x21, 0x31, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** Delivers an incoming SMS the way the phone does and returns the activation codes the app broadcast. */
    private List<String> receiveSms(String text) {
        // Clearing first means only broadcasts caused by this message are counted.
        shadowOf(app).clearBroadcastIntents();
        // The pdus and format extras are what the platform puts on a received SMS.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(text)}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        waitFor(() -> true);
        List<String> codes = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only the app's own code broadcast is kept, since the incoming SMS intent is in the
            // list too.
            if ("SmsMessage.intent.MAIN".equals(sent.getAction())) {
                codes.add(sent.getStringExtra("activationCode"));
            }
        }
        return codes;
    }

    @Test
    public void smsCodeFillsActivationScreenWhichVerifiesIt() {
        setLanguage("en");
        signIn();
        LanrarixClient.newInstance(app).sendActivation("966500000002", "sa_stc");
        // The test server remembers the code it generated for the sendActivation call above.
        String code = server.lastActivationCode();
        ActivationActivity_ screen = start(ActivationActivity_.class);

        // The code sits inside Arabic text and is still found. It is broadcast once and typed into
        // the screen, which then verifies it, opens the home screen and finishes.
        assertEquals(List.of(code), receiveSms("رمز التفعيل: " + code + " شكرا"));
        assertEquals(code, ((EditText) screen.findViewById(R.id.activationCode)).getText().toString());
        assertEquals(HomeActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A message with no usable code broadcasts nothing.
        assertEquals(List.of(), receiveSms("Send STOP to 95478"));
    }

    @Test
    public void extractorAndShortCodeRules() {
        // Both 7066 and 123456 are long enough to qualify, and the first one in the text wins.
        assertEquals("7066", ActivationCodeExtractor.extractActivationCode("your code 7066, ref 123456"));
        assertEquals("123456", ActivationCodeExtractor.extractActivationCode("code: 123456."));
        // Three digits and two digits are both too short.
        assertEquals("", ActivationCodeExtractor.extractActivationCode("code 706 or 12"));
        assertEquals("", ActivationCodeExtractor.extractActivationCode("reply to 1376"));
        assertEquals("", ActivationCodeExtractor.extractActivationCode("no digits"));
        // null gives an empty string rather than throwing.
        assertEquals("", ActivationCodeExtractor.extractActivationCode(null));

        assertTrue(Operators.isShortCode("804057"));  // a short code
        assertTrue(Operators.isShortCode("95476"));   // another code of the same operator
        assertTrue(Operators.isShortCode("4268"));    // listed only among the other codes
        assertTrue(Operators.isShortCode("2701"));    // and that operator's own short code
        // Not a short code, which is why it can be taken as the code in the extractor checks
        // above.
        assertFalse(Operators.isShortCode("7066"));
    }
}
