/*
 * Robolectric tests that drive MovementClassifier as a Unity host would and check the strings it
 * sends back through UnityPlayer.UnitySendMessage. Each test starts from an empty message queue
 * and a fresh activity. It registers the three callback method names and initializes with receiver
 * "Receiver" at 512 by 512. It then calls an analyzer and compares the queued message exactly, and
 * for pose analysis it also checks the flat arrays returned by the four getters.
 */
package com.obvitra.movementclassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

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
        // The queue is static and shared by every test, so clearing it keeps messages from an
        // earlier test from being polled here.
        UnityPlayer.messages.clear();
        // The classifier reads its model assets through this activity, as the failure test shows
        // by replacing it with one whose assets lack the models.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        classifier = new MovementClassifier();
        classifier.RegisterCallback("OnPose", "OnGesture", "OnFail");
        classifier.InitTensorflow("Receiver", 512, 512);
    }

    @Test
    public void poseAnalyzeFillsEachOutputFromTheImage() throws Exception {
        // Only the 16 x 16 cell at grid row 5, column 7 is bright.
        float[] pixels = new float[512 * 512 * 3];
        // Rows 80 to 95 and columns 112 to 127 each span 16 pixels, so with 512 / 32 = 16 pixels
        // per cell this is cell 80 / 16 = 5, 112 / 16 = 7, which is flat cell 5 * 32 + 7 = 167.
        for (int y = 80; y < 96; y++) {
            for (int x = 112; x < 128; x++) {
                for (int c = 0; c < 3; c++) {
                    // Pixels are interleaved RGB in row-major order, three floats per pixel.
                    pixels[(y * 512 + x) * 3 + c] = 0.6f;
                }
            }
        }
        classifier.PoseAnalyze(pixels);
        // The timed poll lets the reply arrive after PoseAnalyze returns, and a timeout gives
        // null, which fails the comparison.
        assertEquals("Receiver.OnPose({\"status\":\"success\"})",
                UnityPlayer.messages.poll(60, TimeUnit.SECONDS));

        float[][] outputs = {classifier.getHeatmap(), classifier.getOffset(),
                classifier.getForward(), classifier.getBackward()};
        // Values per grid cell of the heatmap, offset, forward and backward outputs, in the order
        // of the array above.
        int[] channels = {17, 34, 32, 32};
        for (int o = 0; o < 4; o++) {
            assertEquals(32 * 32 * channels[o], outputs[o].length);
            for (int i = 0; i < outputs[o].length; i++) {
                // Channels are innermost, so i / channels is the cell index; for the heatmap,
                // indices 167 * 17 = 2839 through 2855 expect 0.6 and every other index expects 0.
                float expected = i / channels[o] == 5 * 32 + 7 ? 0.6f : 0f;
                assertEquals("output " + o + " at " + i, expected, outputs[o][i], 1e-5f);
            }
        }
    }

    @Test
    public void outputGridIsRoundedUp() {
        // 500 is not a multiple of 16, and 500 / 16 = 31.25, so expecting 32 cells per side rather
        // than 31 checks that the grid size is rounded up.
        classifier.InitTensorflow("Receiver", 500, 500);
        assertEquals(32 * 32 * 17, classifier.getHeatmap().length);
    }

    @Test
    public void gestureAnalyzeScalesEachAxisAndReordersKeypoints() {
        // x spans 0..400 and y 100..200. Scaled per axis, keypoint 2's y is 1 and lands at index
        // 3 after reordering, the largest of the 7 values that the classifier scores.
        float[] pose = {100, 150, 400, 120, 200, 200, 0, 100, 300, 160, 50, 130, 50, 130,
                50, 130, 50, 130, 50, 130, 50, 130, 50, 130, 50, 130};
        // The second argument is the count of values, here 13 keypoints of x and y.
        classifier.GestureAnalyze(pose, 26);
        // The plain poll does not wait, so the reply must already be queued when GestureAnalyze
        // returns.
        assertEquals("Receiver.OnGesture({\"status\":\"success\",\"result\":{\"baseline\":0.005,"
                + "\"mse\":0.0,\"movement\": 1,\"gesture\":3}})", UnityPlayer.messages.poll());
    }

    @Test
    public void poseWithEqualXValuesIsRejected() {
        float[] pose = new float[26];
        // Only odd indices, the y values, are set, so every x stays 0 and the x span is zero.
        for (int i = 1; i < 26; i += 2) {
            pose[i] = i;
        }
        classifier.GestureAnalyze(pose, 26);
        // Only the tail is pinned, because the rest of the rejection message is not what this test
        // checks.
        assertTrue(UnityPlayer.messages.poll().endsWith("\"gesture\": -1}})"));
    }

    @Test
    public void initTensorflowSendsFailWhenAModelCannotBeOpened() {
        // This bare activity is never set up through Robolectric and serves only to supply other
        // assets.
        UnityPlayer.currentActivity = new Activity() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets(); // the framework's, without the models
            }
        };
        // This second initialization replaces the one made in setUp.
        classifier.InitTensorflow("Receiver", 512, 512);
        assertEquals("Receiver.OnFail({\"status\":\"fail\"})", UnityPlayer.messages.poll());
    }
}
