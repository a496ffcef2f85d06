/*
 * Holds a fixed, immutable table of SMS settings keyed by operator id, each giving the short code
 * to send to, the message body, a price string resource and the codes the operator may reply from.
 * getConfig looks up one entry; isShortCode scans every entry so that ActivationCodeExtractor can
 * reject a number that is really a sender code.
 */
package com.lanrarix.android.app.sms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanrarix.android.app.R;

import java.util.List;
import java.util.Map;

public class Operators {

    /**
     * SMS configuration per operator id.
     */
    public static final Map<String, OperatorSmsConfig> operatorConfigs;

    static {
        // The map is built once in the static initializer; builder.build() throws if the same key
        // is put twice.
        ImmutableMap.Builder<String, OperatorSmsConfig> builder = ImmutableMap.builder();
        builder.put("sa_stc", new OperatorSmsConfig(
        		"804057", "1", R.string.sa_stc_price, ImmutableList.of("804057"))
        		);
        builder.put("kw_zain", new OperatorSmsConfig(
        		"95478", "sub lanrarix", R.string.kw_price, ImmutableList.of("95478", "95476"))
        		);
        builder.put("kw_ooredoo", new OperatorSmsConfig(
        		"1376", "isti", R.string.kw_price, ImmutableList.of("1376"))
        		);
        builder.put("ae_etisalat", new OperatorSmsConfig(
        		"1110", "50", R.string.ae_etisalat_price, ImmutableList.of("1110"))
        		);
        builder.put("jo_zain", new OperatorSmsConfig(
        		"96902", "2", R.string.jo_price, ImmutableList.of("96902"))
        		);
        builder.put("jo_orange2", new OperatorSmsConfig(
        		"90541", "2", R.string.jo_price, ImmutableList.of("90541"))
        		);
        builder.put("jo_umniah", new OperatorSmsConfig(
        		"90528", "2", R.string.jo_price, ImmutableList.of("90528"))
        		);
        builder.put("iq_asiacell", new OperatorSmsConfig(
        		"4218", "1", R.string.iq_price, ImmutableList.of("4218"))
        		);
        // shortCode and otherCodes may differ, as here; isShortCode tests both.
        builder.put("iq_zain", new OperatorSmsConfig(
        		"2701", "1", R.string.iq_price, ImmutableList.of("4268"))
        		);
        builder.put("iq_korek", new OperatorSmsConfig(
        		"2562", "1", R.string.iq_korek_price, ImmutableList.of("2562"))
        		);
        builder.put("ps_wataniya", new OperatorSmsConfig(
        		"13685", "1", R.string.ps_price, ImmutableList.of("13685", "93685"))
        		);
        
        operatorConfigs = builder.build();
    }


    /**
     * Returns null for an operator id not in the table.
     */
    public static OperatorSmsConfig getConfig(String operator) {
        return operatorConfigs.get(operator);
    }
    
    
    /**
     * True when code equals any entry's shortCode or is in its otherCodes; for example "95476"
     * matches kw_zain through otherCodes. A null code gives false, since equals and
     * ImmutableList.contains return false for null.
     */
    public static boolean isShortCode(String code) {
    		boolean res = false;
    		for (OperatorSmsConfig c: operatorConfigs.values()) {
    			if (c.shortCode.equals(code) || c.otherCodes.contains(code)) {
    				res = true;
    				break;
    			}
    		}
    		return res;
    }


    /**
     * priceMsg is a string resource id, not text.
     */
    public static class OperatorSmsConfig {
        public final String shortCode;
        public final String message;
        public final int priceMsg;
        public final List<String> otherCodes;

        public OperatorSmsConfig(String shortCode, String message, int priceMsg, List<String> otherCodes) {
            this.shortCode = shortCode;
            this.message = message;
            this.priceMsg = priceMsg;
            this.otherCodes = otherCodes;
        }
    }

}
