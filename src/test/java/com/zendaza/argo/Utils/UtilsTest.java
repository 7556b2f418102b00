/*
 * Checks static helpers in Utils: masking of the words in ArgoConstants.PROHIBITED_WORDS_LIST,
 * differences between time strings in minutes and calendar days, and shared-preference reads that
 * fall back to defaults.
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendaza.argo.Base.ArgoConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  /**
   * The word list is a static shared by all tests, so it is reset after each one.
   */
  @After
  public void clearWords() {
    ArgoConstants.PROHIBITED_WORDS_LIST = "";
  }

  @Test
  public void prohibitedWordsAreMaskedWhateverTheirCase() {
    ArgoConstants.PROHIBITED_WORDS_LIST = "spam, fool";
    // Matching ignores case, and each word becomes one asterisk per letter: "SPAM" and "fool" both
    // give "****".
    assertEquals("a **** and a ****", Utils.parseProhibitedWords("a SPAM and a fool"));
    String clean = "a kind word";
    assertEquals(clean, Utils.parseProhibitedWords(clean));
    assertNull(Utils.parseProhibitedWords(null));
    ArgoConstants.PROHIBITED_WORDS_LIST = "";
    assertEquals("spam", Utils.parseProhibitedWords("spam"));
  }

  @Test
  public void timeDifferencesCountMinutesAndCalendarDays() {
    // 10:15:01 and 10:15:59.500 share a minute despite 58.5 seconds between them, while 10:15:59
    // to 10:16:00 crosses one; a null start counts as different.
    assertFalse(Utils.isDiffMin("2026-12-16 10:15:01", "2026-12-16 10:15:59.500"));
    assertTrue(Utils.isDiffMin("2026-12-16 10:15:59", "2026-12-16 10:16:00"));
    assertTrue(Utils.isDiffMin(null, "2026-12-16 10:16:00"));
    String pattern = "yyyy-MM-dd HH:mm:ss";
    // Days are counted by calendar date, not elapsed time: two seconds across midnight give 1, a
    // nearly full day inside one date gives 0, and an unparsable start also gives 1.
    assertEquals(1, Utils.calcDiffDayGMT(pattern, "2026-12-15 23:59:59", "2026-12-16 00:00:01"));
    assertEquals(0, Utils.calcDiffDayGMT(pattern, "2026-12-16 00:00:00", "2026-12-16 23:59:59"));
    assertEquals(1, Utils.calcDiffDayGMT(pattern, "not a time", "2026-12-16 00:00:00"));
  }

  @Test
  public void absentPreferencesReadAsTheirDefaultsAndNullClears() {
    assertEquals(-1, Utils.getSharedPrefInt("absent"));
    assertEquals(7, Utils.getSharedPrefInt("absent", 7));
    assertNull(Utils.getSharedPrefString("absent"));
    assertFalse(Utils.getSharedPrefBoolean("absent"));
    Utils.putSharedPrefString("WARNING_TIME", "123");
    assertEquals("123", Utils.getSharedPrefString("WARNING_TIME"));
    // Storing null is expected to clear the key, so the read falls back to the given default.
    Utils.putSharedPrefString("WARNING_TIME", null);
    assertEquals("none", Utils.getSharedPrefString("WARNING_TIME", "none"));
  }
}
