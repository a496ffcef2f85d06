/*
 * Turns each PDU of an incoming SMS broadcast into a message and takes an activation code from its
 * body. For every non-empty code it sends an app broadcast with action "SmsMessage.intent.MAIN"
 * that carries the code as the "activationCode" extra.
 */
package com.lanrarix.android.app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Passes the activation code of an incoming SMS to the screens waiting for it.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        // The format extra tells createFromPdu how the PDU bytes are encoded. Each PDU is parsed
        // and checked on its own, so one delivery can produce several broadcasts.
        String format = intent.getStringExtra("format");
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
            String code = ActivationCodeExtractor.extractActivationCode(message.getMessageBody());
            if (!code.isEmpty()) {
                context.sendBroadcast(new Intent("SmsMessage.intent.MAIN").putExtra("activationCode", code));
            }
        }
    }
}
