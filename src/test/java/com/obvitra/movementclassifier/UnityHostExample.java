/*
 * Runs the Unity game's side of the flow once on real inputs, printing results instead of
 * asserting them. It stretches the image named by -Dimage to 512 by 512 and converts it to
 * interleaved RGB floats in 0 to 1. It then runs pose analysis and prints the reply and a summary
 * of each output array. Finally it parses the -Dpose list and prints the gesture reply.
 */
package com.obvitra.movementclassifier;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part, and no more: mvn -B test -Dtest=UnityHostExample
 * -Dimage=photo.png -Dpose=x0,y0,...,x12,y12
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MovementClassifier classifier = new MovementClassifier();
        classifier.RegisterCallback("OnPose", "OnGesture", "OnFail");
        classifier.InitTensorflow("MovementReceiver", 512, 512);

        BufferedImage scaled = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        // Giving a width and height stretches any source to 512 by 512 without keeping its aspect
        // ratio, and TYPE_INT_RGB drops alpha; without -Dimage, getProperty gives null and new
        // File throws NullPointerException.
        scaled.createGraphics().drawImage(ImageIO.read(new File(System.getProperty("image"))),
                0, 0, 512, 512, null);
        float[] pixels = new float[512 * 512 * 3];
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                int rgb = scaled.getRGB(x, y);
                int i = (y * 512 + x) * 3;
                // getRGB packs a pixel as 0xRRGGBB, so 0xFF8000 becomes 1.0, 128 / 255 ≈ 0.502 and
                // 0.
                pixels[i] = (rgb >> 16 & 0xff) / 255f;
                pixels[i + 1] = (rgb >> 8 & 0xff) / 255f;
                pixels[i + 2] = (rgb & 0xff) / 255f;
            }
        }
        classifier.PoseAnalyze(pixels);
        // After 60 seconds without a reply, poll gives null, which is printed as "null".
        System.out.println(UnityPlayer.messages.poll(60, TimeUnit.SECONDS));
        print("heatmap", classifier.getHeatmap());
        print("offset", classifier.getOffset());
        print("forward", classifier.getForward());
        print("backward", classifier.getBackward());

        String[] values = System.getProperty("pose").split(",");
        float[] pose = new float[values.length];
        for (int i = 0; i < pose.length; i++) {
            // Spaces around commas are trimmed, and a value that is not a number throws
            // NumberFormatException.
            pose[i] = Float.parseFloat(values[i].trim());
        }
        classifier.GestureAnalyze(pose, pose.length);
        System.out.println(UnityPlayer.messages.poll(60, TimeUnit.SECONDS));
    }

    /**
     * Finds the first index of the largest value, since only a strictly greater value moves it; an
     * empty array throws at values[0].
     */
    private static void print(String name, float[] values) {
        int largest = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[largest]) {
                largest = i;
            }
        }
        System.out.println(name + ": " + values.length + " values, largest " + values[largest]
                + " at " + largest);
    }
}
