package com.obvitra.movementclassifier;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovementClassifierTest {

    private MovementClassifier classifier;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        classifier = new MovementClassifier();
        classifier.RegisterCallback("OnPose", "OnGesture", "OnFail");
        classifier.InitTensorflow("Receiver", 512, 512);
    }

    @Test
    public void poseAnalyzeFillsEachOutputFromTheImage() throws Exception {
        // Only the 16 x 16 cell at grid row 5, column 7 is bright.
        float[] pixels = new float[512 * 512 * 3];
        for (int y = 80; y < 96; y++) {
            for (int x = 112; x < 128; x++) {
                for (int c = 0; c < 3; c++) {
                    pixels[(y * 512 + x) * 3 + c] = 0.6f;
                }
            }
        }
        classifier.PoseAnalyze(pixels);
        assertEquals("Receiver.OnPose({\"status\":\"success\"})",
                UnityPlayer.messages.poll(60, TimeUnit.SECONDS));

        float[][] outputs = {classifier.getHeatmap(), classifier.getOffset(),
                classifier.getForward(), classifier.getBackward()};
        int[] channels = {17, 34, 32, 32};
        for (int o = 0; o < 4; o++) {
            assertEquals(32 * 32 * channels[o], outputs[o].length);
            for (int i = 0; i < outputs[o].length; i++) {
                float expected = i / channels[o] == 5 * 32 + 7 ? 0.6f : 0f;
                assertEquals("output " + o + " at " + i, expected, outputs[o][i], 1e-5f);
            }
        }
    }

    @Test
    public void outputGridIsRoundedUp() {
        classifier.InitTensorflow("Receiver", 500, 500);
        assertEquals(32 * 32 * 17, classifier.getHeatmap().length);
    }
}
