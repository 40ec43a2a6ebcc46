package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunGoesFromTheLauncherToTheCityChoice() throws Exception {
        Intent reached = AppLauncher.run(5);
        assertEquals("ru.zenrenix.taxophone.view.activities.SelectCityActivity", reached.getComponent().getClassName());
    }
}
