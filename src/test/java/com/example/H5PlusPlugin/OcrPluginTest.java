/*
 * Checks how OcrPlugin answers when the OCR stub refuses every licence. The token request and the
 * quality-control initialisation each reply with their failure, and ID-card recognition stops
 * before opening the camera.
 */
package com.example.H5PlusPlugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrPluginTest {
    private final OcrPlugin plugin = new OcrPlugin();
    private final PageWebview page = PageWebview.open();

    @Test
    public void getOcrTokenIsRefusedByTheLicence() {
        // The stub refuses whatever licence file name it is given.
        plugin.getOcrToken(page, new JSONArray(Arrays.asList("t", "aip.license")));
        assertEquals(Arrays.asList("t 0"), page.replies);
    }

    @Test
    public void initCameraQualityReportsTheLicenceError() {
        plugin.initCameraQuality(page, new JSONArray(Arrays.asList("q")));
        assertEquals(Arrays.asList("q 本地质量控制初始化错误，错误原因： 授权本地质量控制token获取失败"), page.replies);
    }

    @Test
    public void getIdCardIfoWithoutTokenOnlyShowsAToast() {
        plugin.getOcrToken(page, new JSONArray(Arrays.asList("t", "aip.license")));
        plugin.getIdCardIfo(page, new JSONArray(Arrays.asList("i")));
        assertEquals("token还未成功获取", ShadowToast.getTextOfLatestToast());
        // With no started activity and no registered listener, the plugin gave up before opening
        // the camera screen or waiting for its result.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertTrue(page.listeners.isEmpty());
        assertEquals(Arrays.asList("t 0"), page.replies);
    }
}
