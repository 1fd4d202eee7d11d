package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertTrue;

import com.jalmeno.kokotime_recorder.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KokotimeRecorderApplication);
        assertTrue(AppPrefs.getInstance().getContext() != null);
    }
}
