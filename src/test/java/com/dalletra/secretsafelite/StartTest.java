package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the first start sets up the master password and opens the empty list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunSetsUpTheSafe() {
        SecretList list = Driver.firstRun("1234");
        assertFalse(SecretSafe.isLocked());
        assertEquals(0, list.getListView().getCount());
    }
}
