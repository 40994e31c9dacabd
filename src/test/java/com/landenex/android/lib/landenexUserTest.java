/*
 * Checks landenexUser's display rules on objects built field by field, with no server. It covers
 * the masked name from email, phone or username, the order in which getUserName picks a field, and
 * isBound depending on email or phone text rather than the bound flags. It also checks that
 * equality and hash code rest on user_id alone.
 */
package com.landenex.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account rules the login screens show: masked names, the bound check and identity.
 */
@RunWith(RobolectricTestRunner.class)
public class landenexUserTest {

    private static landenexUser user(String id, String username, String email, String phone) {
        // Only the four given fields are set; the bound flags are left untouched.
        landenexUser u = new landenexUser();
        u.user_id = id;
        u.username = username;
        u.email = email;
        u.phone = phone;
        return u;
    }

    @Test
    public void emailMaskKeepsHeadAndTailByPrefixLength() {
        // The local part keeps more as it grows: 1 char is all stars, 2 keep the first, 5 keep
        // first and last around three stars, 6 keep three then three stars, 8 keep three, three
        // stars and two.
        assertEquals("*@x.com", user("1", null, "a@x.com", null).getSecretUserName());
        assertEquals("a*@x.com", user("1", null, "ab@x.com", null).getSecretUserName());
        assertEquals("a***e@x.com", user("1", null, "abcde@x.com", null).getSecretUserName());
        assertEquals("abc***@x.com", user("1", null, "abcdef@x.com", null).getSecretUserName());
        assertEquals("abc***gh@x.com", user("1", null, "abcdefgh@x.com", null).getSecretUserName());
        // not exactly one '@': shown as it is
        assertEquals("a@b@c", user("1", null, "a@b@c", null).getSecretUserName());
    }

    @Test
    public void phoneAndUsernameMaskKeepThreeAndFour() {
        // An 11-digit phone keeps its first three and last four digits, with four stars between.
        assertEquals("123****8901", user("1", "player", null, "12345678901").getSecretUserName());
        // Seven characters are exactly three plus four, so nothing is masked.
        assertEquals("player7", user("1", "player7", null, null).getSecretUserName());
        // Eight characters leave one star between the kept three and four.
        assertEquals("pla*er12", user("1", "player12", null, null).getSecretUserName());
        // All fields empty gives an empty name rather than an error.
        assertEquals("", user("1", "", "", "").getSecretUserName());
    }

    @Test
    public void nameTakesEmailThenPhoneThenUsername() {
        assertEquals("a@x.com", user("1", "player", "a@x.com", "12345678901").getUserName());
        // An empty email counts as missing, so the phone is used.
        assertEquals("12345678901", user("1", "player", "", "12345678901").getUserName());
        assertEquals("player", user("1", "player", null, null).getUserName());
    }

    @Test
    public void boundMeansEmailOrPhoneText() {
        assertTrue(user("1", "p", "a@x.com", null).isBound());
        assertTrue(user("1", "p", null, "12345678901").isBound());
        landenexUser flagsOnly = user("1", "p", "", null);
        flagsOnly.email_bound = true;
        flagsOnly.phone_bound = true;
        // The flags alone do not count: the email is empty and the phone null.
        assertFalse(flagsOnly.isBound());
    }

    @Test
    public void equalityIsByUserIdAlone() {
        assertEquals(user("7", "a", null, null), user("7", "b", "b@x.com", null));
        assertEquals(user("7", "a", null, null).hashCode(), user("7", "b", null, null).hashCode());
        assertNotEquals(user("7", "a", null, null), user("8", "a", null, null));
        landenexUser noId = user(null, "a", null, null);
        // Two users without a user_id are never equal, even with the same other fields, yet an
        // object still equals itself.
        assertNotEquals(noId, user(null, "a", null, null));
        assertEquals(noId, noId);
    }
}
