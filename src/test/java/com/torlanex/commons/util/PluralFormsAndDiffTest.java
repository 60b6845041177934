/*
 * Checks that PluralForms picks a form by count using each locale's rules, and that a DiffUtils
 * diff applies back onto a list.
 */
package com.torlanex.commons.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class PluralFormsAndDiffTest {

    @Test
    public void pluralFormsFollowTheLanguageRules() {
        List<String> two = Arrays.asList("one", "other");
        Locale fr = Locale.FRENCH;
        // French puts 0 in the first form as well as 1, while in English 5 takes the second form.
        assertEquals("one", PluralForms.pluralize(0, fr, two));
        assertEquals("one", PluralForms.pluralize(1, fr, two));
        assertEquals("other", PluralForms.pluralize(2, fr, two));
        assertEquals("other", PluralForms.pluralize(5, Locale.ENGLISH, two));

        List<String> three = Arrays.asList("one", "few", "many");
        Locale ru = new Locale("ru");
        // Russian picks by the final digits: 101 ends in 1 and gives "one", 111 and 112 end in 11
        // and 12 and give "many", and 22 gives "few".
        assertEquals("one", PluralForms.pluralize(101, ru, three));
        assertEquals("many", PluralForms.pluralize(111, ru, three));
        assertEquals("few", PluralForms.pluralize(22, ru, three));
        assertEquals("many", PluralForms.pluralize(112, ru, three));
        // Polish gives "many" for 114 and "few" for 122.
        assertEquals("many", PluralForms.pluralize(114, new Locale("pl"), three));
        assertEquals("few", PluralForms.pluralize(122, new Locale("pl"), three));
    }

    @Test
    public void aDiffAppliesBackOntoItsSource() {
        // The second argument is the source and the first is the target, so a.example is removed
        // and c.example is added.
        String diff = DiffUtils.diffToString(Collections.singletonList("c.example"), Collections.singletonList("a.example"));
        assertEquals("-a.example\n+c.example\n", diff);
        // Applying the diff to a list that has an extra entry replaces a.example with c.example
        // and keeps b.example; a trailing CRLF in the diff is accepted.
        assertEquals(Arrays.asList("c.example", "b.example"),
                DiffUtils.applyDiff(Arrays.asList("a.example", "b.example"), diff + "\r\n"));
    }
}
