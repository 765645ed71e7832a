/*
 * Checks UiState's static helpers for numbers, names and forwarding codes, its contact search, its
 * JSON save format and its refusal after logout. It then checks ProtectionSettings' permission
 * outcomes and stored forwarding state. Each test builds its own UiState or activity, and the
 * permission test reads the toasts through ShadowToast. The forwarding checks depend on call
 * order, because the second result is read against the state the first one left.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the phone's jobs rest on: UiState's numbers and saves, ProtectionSettings' results. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {
    /**
     * Passes only when the action throws IllegalArgumentException. Any other exception propagates
     * and fails the test, and a normal return reaches fail("accepted").
     */
    static void refused(Runnable action) {
        try {
            action.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void numbersAreCleanedCanonicalisedAndGrouped() {
        // Spaces, brackets and dashes are stripped; a too-short number and one with letters are
        // refused.
        assertEquals("13800001234", UiState.phone(" (138) 0000-1234 "));
        refused(() -> UiState.phone("12"));
        refused(() -> UiState.phone("138-abc"));
        // A +86 or 0086 prefix is dropped, while a number with another country code keeps its +
        // form.
        assertEquals("13800001234", UiState.canonical("+8613800001234"));
        assertEquals("13800001234", UiState.canonical("008613800001234"));
        assertEquals("+4420000000", UiState.canonical("+4420000000"));
        // A name maps to one uppercase letter, the Chinese name shown included, and a name
        // starting with a digit maps to #.
        assertEquals("L", UiState.group("李雷"));
        assertEquals("Z", UiState.group("zoe"));
        assertEquals("#", UiState.group("1号"));
        // The cleaned number and the delay go into **61*<number>*11*<delay>#; a delay of 20 is
        // accepted and 12 is refused.
        assertEquals("**61*13800001234*11*20#", UiState.noReplyForwardingCode("138 0000 1234", 20));
        refused(() -> UiState.noReplyForwardingCode("13800001234", 12));
    }

    @Test public void searchMatchesNameNumberAndInitial() {
        UiState state = new UiState();
        // Clearing the starting contacts leaves only the two saved below, which is why the empty
        // search counts 2.
        state.contacts.clear();
        state.saveContact(-1, "李雷", "137-1111-2222");
        state.saveContact(-1, "韩梅梅", "13855556666");
        // Matches by a name character, by digits typed with a space against a number saved with
        // dashes, and by a Latin initial of a Chinese name.
        assertEquals("李雷", state.search("李").get(0).name);
        assertEquals("李雷", state.search("1111 2222").get(0).name);
        assertEquals("韩梅梅", state.search("h").get(0).name);
        assertEquals(2, state.search("").size());
        // A blank name is refused.
        refused(() -> state.saveContact(-1, " ", "13800001234"));
    }

    @Test public void oldSavesDecodeAndLoggedOutSavesKeepFeaturesOff() throws Exception {
        JSONObject saved = new JSONObject(new UiState().encode());
        // Rewrites a current save into the older shape, with no whitelist key and numbers under
        // normal and forward instead.
        saved.remove("whitelist");
        saved.put("normal", new org.json.JSONArray().put("+8613900000001")).put("forward", new org.json.JSONArray().put("13900000002"));
        // A logged-out save that still says both features are on.
        saved.put("loggedIn", false).put("protection", true).put("forwarding", true);
        UiState old = UiState.decode(saved.toString());
        // Both old lists merge into the whitelist, the +86 number in canonical form, and decoding
        // a logged-out save turns both features off.
        assertTrue(old.whitelist.containsAll(List.of("13900000001", "13900000002")));
        assertFalse(old.protection || old.forwarding);
        // Encoding and decoding again keeps the whitelist and the contact count.
        UiState round = UiState.decode(old.encode());
        assertEquals(old.whitelist, round.whitelist);
        assertEquals(old.contacts.size(), round.contacts.size());
        // An empty string decodes to the same contacts as a new UiState, while a JSON object
        // missing required keys throws JSONException.
        assertEquals(new UiState().contacts.size(), UiState.decode("").contacts.size());
        try {
            UiState.decode("{\"loggedIn\":true}");
            fail("an incomplete save decodes");
        } catch (org.json.JSONException expected) { }
        UiState fresh = new UiState();
        fresh.logout();
        // After logout, turning protection on is refused.
        refused(() -> fresh.setProtection(true));
    }

    @Test public void permissionResultsAndForwardingState() {
        // A plain Activity is enough as the context for the toasts and the stored forwarding
        // state.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Request codes ProtectionSettings handles return true and show one toast per outcome;
        // code 21 returns false.
        assertTrue(ProtectionSettings.permissionResult(activity, ProtectionSettings.FORWARDING_PERMISSION, granted));
        assertTrue(ShadowToast.showedToast("电话权限已开启，请重新操作呼叫转移开关"));
        assertTrue(ProtectionSettings.permissionResult(activity, ProtectionSettings.FORWARDING_PERMISSION, denied));
        assertTrue(ShadowToast.showedToast("未获电话权限，呼叫转移未更改"));
        assertTrue(ProtectionSettings.permissionResult(activity, ProtectionSettings.PHONE_PERMISSION, denied));
        assertTrue(ShadowToast.showedToast("防护已关闭；未获电话权限，注销指令未发送"));
        assertFalse(ProtectionSettings.permissionResult(activity, 21, granted));
        // A confirmed result is kept; an unknown one keeps the last confirmed state but is not known.
        ProtectionSettings.forwardingResult(activity, true, "sim:1", true);
        assertTrue(ProtectionSettings.forwardingEnabled(activity));
        ProtectionSettings.forwardingResult(activity, false, "sim:1", false);
        assertTrue(ProtectionSettings.forwardingEnabled(activity));
        assertFalse(ProtectionSettings.forwardingKnown(activity));
    }
}
