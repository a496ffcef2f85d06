/*
 * Pins the rules the model classes apply to their JSON. These cover which thumbnail each image
 * getter picks, how missing localized fields and error objects are reported, when a user counts as
 * subscribed, and how durations and episode titles are formatted. Each model is built straight
 * from a JSON literal, so no network or database is involved.
 */
package com.lanrarix.android.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.android.app.exception.LanrarixException;
import com.lanrarix.android.app.util.TimeStrings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Lets JSON be written with single quotes. Every apostrophe becomes a double quote, so values
     * here must not contain one.
     */
    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    private static User user(String fields) throws Exception {
        return new User(json("{" + fields + "}"));
    }

    @Test
    public void thumbnailPickersAndLocalizedFields() throws Exception {
        // The widths 600, 90, 300 and 150 come in shuffled order. The thumbnail skips 90 as under
        // 100 and takes 150, the medium image takes 300 as the largest not over 300, and the
        // largest image takes 600.
        TvShow show = new TvShow(json("{'title':{'en':'Sea'},'thumbnails':[{'url':'w600','width':600},"
                + "{'url':'w90','width':90},{'url':'w300','width':300},{'url':'w150','width':150}]}"));
        assertEquals("w150", show.getThumbnailUrl());     // smallest of at least 100
        assertEquals("w300", show.getMediumImageUrl());   // largest of at most 300
        assertEquals("w600", show.getLargestImageUrl());
        // With no thumbnails, every picker gives null rather than throwing.
        TvShow bare = new TvShow(json("{'thumbnails':[]}"));
        assertNull(bare.getThumbnailUrl());
        assertNull(bare.getMediumImageUrl());
        assertNull(bare.getLargestImageUrl());
        assertEquals("Sea", show.getTitle(Language.EN));
        // A language missing from an existing title gives an empty string, while a missing
        // description object throws, as checked below.
        assertEquals("", show.getTitle(Language.AR));
        try {
            show.getDescription(Language.EN);
            fail("a missing object must throw");
        } catch (LanrarixException expected) {
        }
    }

    @Test
    public void responseErrorRules() throws Exception {
        GenericResponse error = new GenericResponse(json("{'error':{'message':'Invalid activation code'}}"));
        assertTrue(error.isError());
        assertEquals("Invalid activation code", error.getErrorMessage());
        // An error response yields no user.
        assertNull(error.toUser());
        GenericResponse ok = new GenericResponse(json("{'data':{'email':'a@b.c'}}"));
        assertFalse(ok.isError());
        // Without an error, the message is empty rather than null.
        assertEquals("", ok.getErrorMessage());
        assertEquals("a@b.c", ok.toUser().getEmail());

        Token token = new Token(json("{'error':{'message':'Invalid e-mail or password'}}"));
        assertTrue(token.isError());
        assertEquals("Invalid e-mail or password", token.getErrorMessage());
        assertNull(token.getToken());
        assertFalse(new Token(json("{'data':{'token':'t','email':'e'}}")).isError());

        assertTrue(new Msisdn(json("{'error':{'message':'Phone number not detected'}}")).isError());
        // For Msisdn an empty error object does not decide on its own: data.success false makes it
        // an error, and true does not, as the next line shows.
        assertTrue(new Msisdn(json("{'error':{},'data':{'success':false}}")).isError());
        assertFalse(new Msisdn(json("{'error':{},'data':{'success':true}}")).isError());
        // No error key plus a number present counts as no error.
        Msisdn number = new Msisdn(json("{'data':{'msisdn':'966500000001'}}"));
        assertFalse(number.isError());
        assertEquals("966500000001", number.getMsisdn());
    }

    @Test
    public void userSubscriptionAndName() throws Exception {
        // Being subscribed needs the flag set to true and an expiry still in the future; a past
        // date, a false flag or a missing expiry all give false.
        assertTrue(user("'plus_active':true,'plan_expire_at':'2099-01-01T00:00:00Z'").isPlusActive());
        assertFalse(user("'plus_active':true,'plan_expire_at':'2001-01-01T00:00:00Z'").isPlusActive());
        assertFalse(user("'plus_active':false,'plan_expire_at':'2099-01-01T00:00:00Z'").isPlusActive());
        assertFalse(user("'plus_active':true").isPlusActive());
        assertEquals("Ann Lee", user("'first_name':'Ann','last_name':'Lee'").getName());
        // An empty first name is dropped along with its space, and a missing last name leaves the
        // first name on its own.
        assertEquals("Lee", user("'first_name':'','last_name':'Lee'").getName());
        assertEquals("Ann", user("'first_name':'Ann'").getName());
    }

    @Test
    public void durationsAndEpisodeTitles() throws Exception {
        // 3725 s is 1 h 2 min 5 s. Hours appear only when non-zero, minutes are padded only after
        // hours, and seconds always have two digits, as 2:05 and 0:09 show.
        assertEquals("1:02:05", TimeStrings.durationToTimeString(3725));
        assertEquals("1:00:00", TimeStrings.durationToTimeString(3600));
        assertEquals("2:05", TimeStrings.durationToTimeString(125));
        assertEquals("0:09", TimeStrings.durationToTimeString(9));

        String episodes = "'title':{'en':'Sea'},'episodes':[{'title':{'en':'Episode 1'},'duration':90500}]";
        // The same episode appears under a count of 1 and of 3, so only the count changes the long
        // title. A single item uses the show's title alone, while a series puts the show's title
        // before the episode's title.
        Episode single = new TvShow(json("{'count':1," + episodes + "}")).getEpisodes().get(0);
        Episode series = new TvShow(json("{'count':3," + episodes + "}")).getEpisodes().get(0);
        assertEquals("Sea", single.getLongTitle(Language.EN));
        assertEquals("Sea - Episode 1", series.getLongTitle(Language.EN));
        // The duration is taken in milliseconds: 90500 ms is 90 s, shown as 1:30 with the
        // remaining 500 ms dropped.
        assertEquals("1:30", series.getDurationString());
    }
}
