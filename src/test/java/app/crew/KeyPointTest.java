/*
 * Checks calcDirectionTo from a point facing 0: due east gives 90, due west 270, and a target
 * almost straight north keeps exactly 0.
 */
package app.crew;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The car's icon turns to where its track goes next. */
@RunWith(RobolectricTestRunner.class)
public class KeyPointTest {
    private static KeyPoint point(double lat, double lon, float direction) {
        // Points are made from JSON with the lat, lon and direction keys that Gson maps onto
        // KeyPoint.
        return new Gson().fromJson("{\"lat\":" + lat + ",\"lon\":" + lon + ",\"direction\":" + direction + "}", KeyPoint.class);
    }

    @Test
    public void turnsToTheNextPointUnlessTheTurnIsSmall() {
        KeyPoint headingNorth = point(55.0, 73.0, 0);
        assertEquals(90, headingNorth.calcDirectionTo(point(55.0, 73.01, 0)), 0.5);
        assertEquals(270, headingNorth.calcDirectionTo(point(55.0, 72.99, 0)), 0.5);
        assertEquals(0, headingNorth.calcDirectionTo(point(55.01, 73.0005, 0)), 0);
    }
}
