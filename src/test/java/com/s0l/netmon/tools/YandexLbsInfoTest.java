/*
 * Checks how YandexLbsInfo.parseByteData turns a UTF-8 XML answer into an object. The latitude and
 * longitude attributes of a coordinates element become its string fields, and an answer that holds
 * an error still gives an object, only with no latitude. Null, empty or cut-off input gives null
 * instead of an object.
 */
package com.s0l.netmon.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class YandexLbsInfoTest {
    @Test
    public void readsTheCoordinatesOfAnAnswer() {
        // The answer also has nlatitude and nlongitude; the fields must hold the plain latitude
        // and longitude values.
        YandexLbsInfo info = YandexLbsInfo.parseByteData(("<?xml version=\"1.0\" encoding=\"utf-8\"?><ya_lbs_answer>"
                + "<coordinates latitude=\"55.75\" longitude=\"37.62\" nlatitude=\"55.7\" nlongitude=\"37.6\"/></ya_lbs_answer>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("55.75", info.lbsLatitude);
        assertEquals("37.62", info.lbsLongtitude);
        // An answer with an error element and no coordinates still parses, so info is not null
        // here, but its latitude is.
        info = YandexLbsInfo.parseByteData("<ya_lbs_answer><error><code>6</code></error></ya_lbs_answer>".getBytes(StandardCharsets.UTF_8));
        assertNull(info.lbsLatitude);
    }

    @Test
    public void givesNullForNoOrEmptyData() {
        assertNull(YandexLbsInfo.parseByteData(null));
        assertNull(YandexLbsInfo.parseByteData(new byte[0]));
    }

    @Test
    public void givesNullForBrokenData() {
        // The input stops in the middle of an attribute, so the XML cannot be parsed, and the
        // result is null rather than a partly filled object.
        assertNull(YandexLbsInfo.parseByteData("<ya_lbs_answer><coordinates latitude=".getBytes(StandardCharsets.UTF_8)));
    }
}
