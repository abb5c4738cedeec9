package com.tordevo.kookmetaanbiedingen.helper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Dutch list joining behind the at-home headings ("RECEPTEN MET A, B EN C"). */
public class KMAUtilTest {

    @Test
    public void naturalLanguageConjunctionJoinsWithCommasAndEn() {
        assertEquals("kip", KMAUtil.getNaturalLanguageConjunction(new String[]{"kip"}));
        assertEquals("kip en ui", KMAUtil.getNaturalLanguageConjunction(new String[]{"kip", "ui"}));
        assertEquals("kip, ui, rijst en peper", KMAUtil.getNaturalLanguageConjunction(new String[]{"kip", "ui", "rijst", "peper"}));
    }
}
