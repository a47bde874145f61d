package com.jallafen.vivoh5.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JDSignUtilsTest {

    @Test
    public void signsSortedNonEmptyFieldsWithoutSignKeys() {
        Map<String, Object> params = new HashMap<>();
        params.put("order", "A1");
        params.put("amount", 600);
        params.put("empty", "");
        params.put("sign", "old");
        params.put("signMethod", "MD5");
        // Worked out by hand outside Java, with the shell's md5sum:
        // K=$(printf secret | md5sum) ; printf "amount=600&order=A1&$K" | md5sum
        assertEquals("876820c18d5216ba3a388f5376031cdf", JDSignUtils.getVivoSign(params, "secret"));
    }
}
