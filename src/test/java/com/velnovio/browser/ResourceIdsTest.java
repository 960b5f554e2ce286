package com.velnovio.browser;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** aapt's ids for the resources under src/main/res must be exactly the ids the hand-written R holds. */
public class ResourceIdsTest {

    @Test
    public void aaptIdsEqualRJava() throws Exception {
        Map<String, Integer> aapt = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("velnovio.rtxt")))) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 4 && p[0].equals("int")) aapt.put(p[1] + "." + p[2], Integer.decode(p[3]));
        }
        Map<String, Integer> java = new TreeMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type.getSimpleName().equals("color")) continue; // aapt v1 cannot place type 0x01; no colour resources exist
            for (Field f : type.getDeclaredFields()) java.put(type.getSimpleName() + "." + f.getName(), f.getInt(null));
        }
        assertEquals(java, aapt);
    }
}
