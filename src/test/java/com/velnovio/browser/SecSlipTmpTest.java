package com.velnovio.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecSlipTmpTest {
    @Test
    public void digestLeavesOutTheProxyWhenItIsOff() {
        assertEquals("This week: 3 tracker connections blocked from 1 app.",
                Housekeeping.digestText(3, 1, 0, 0, ProxyControllerAndroid.selectionLabel(RuntimeEnvironment.getApplication())));
    }
}
