/*
 * Connects a Unity game to three TensorFlow Lite models loaded from the app's assets: a pose
 * network, an autoencoder filter and a gesture estimator. InitTensorflow must run first, because
 * it maps the models, sizes the shared input buffer and the four output arrays, and builds the
 * interpreter options. PoseAnalyze fills that buffer on a new thread, runs the pose model into the
 * output arrays and sends a status message to Unity, which then reads the results through the
 * flattening getters. GestureAnalyze normalises and reorders a keypoint vector, scores it with the
 * autoencoder, and runs the estimator only when the reconstruction error is small. Results go back
 * as JSON strings through UnitySendMessage, using the names set by RegisterCallback.
 */
package com.obvitra.movementclassifier;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class MovementClassifier {

    public static final String TAG = "MovementClassifier";


    public static final String CLASSIFIER_MODEL = "estimator_modelv0.tflite";
    public static final String POSENET_MODEL = "quantized_model.tflite";
    public static final String FILTER_MODEL = "autoencoder.tflite";

    /**
     * Every buffer and output array holds exactly one sample.
     */
    private static final int DIM_BATCH_SIZE = 1;
    private static final int DIM_PIXEL_SIZE = 3;

    /**
     * Shared by every Interpreter that is created. It stays null if a model file fails to load,
     * because it is built after the loads.
     */
    private Interpreter.Options interpreterOptions;

    /**
     * The mapped model bytes are kept so that each analysis call can build a fresh Interpreter
     * from them.
     */
    private MappedByteBuffer posenetModelBuffer;
    private MappedByteBuffer filterBuffer;
    private MappedByteBuffer estimatorBuffer;

    // the dimension of the input tensor image to the pose estimation model
    private int DIM_IMG_SIZE_X = 512;
    private int DIM_IMG_SIZE_Y = 512;


    // callback
    public String ReceiverName = "";   // ReceiverName is the game object that receiving callback function
    public String PosenetCallback = ""; // callback function when Pose Estimation done
    public String GestureCallback = ""; // callback function when Gesture classification done
    public String FailCallback = "";    // callback function when the app goes wrong


    // Holds the model input scaled image for the pose estimation model.
    private ByteBuffer posenetInput;
    /**
     * Output tensors 0 to 3 of the pose model, filled in place on each run and read by the
     * getters. Their sizes are set in InitTensorflow.
     */
    float[][][][] heatmap;
    float[][][][] offset;
    float[][][][] forward;
    float[][][][] backward;

    public void InitTensorflow(String gameobjectName, int image_size_x, int image_size_y) {
        Log.d(TAG, "InitTensorflow");
        ReceiverName = gameobjectName;
        DIM_IMG_SIZE_X = image_size_x;
        DIM_IMG_SIZE_Y = image_size_y;
        Log.d(TAG, String.format("InitTensorflow: set input size as %d x %d", image_size_x, image_size_y));
        try {
            // load model
            posenetModelBuffer = loadModelFile(POSENET_MODEL);
            Log.d(TAG, "InitTensorflow: Loaded model file " + POSENET_MODEL);
            filterBuffer = loadModelFile(FILTER_MODEL);
            Log.d(TAG, "InitTensorflow: Loaded model file " + FILTER_MODEL);
            estimatorBuffer = loadModelFile(CLASSIFIER_MODEL);
            Log.d(TAG, "InitTensorflow: Loaded model file " + CLASSIFIER_MODEL);

            // Four bytes per float. At 512 x 512 with 3 channels this is 3,145,728 bytes.
            posenetInput =
                    ByteBuffer.allocate(4 * DIM_BATCH_SIZE * DIM_IMG_SIZE_X * DIM_IMG_SIZE_Y
                                    * DIM_PIXEL_SIZE);
            posenetInput.order(ByteOrder.nativeOrder());

            // Multithreads
            int core_count = getNumberOfCores();
            Log.d(TAG, "cpu core count: " + core_count);
            interpreterOptions = new Interpreter.Options();
            interpreterOptions.setNumThreads(core_count);
        } catch(IOException e) {
            // Failure is logged and FailCallback is sent. Fields assigned after the failing load
            // stay null, so later analysis calls will throw.
            Log.d(TAG, "InitTensorflow: Cannot load model file: " + e.getMessage() );
            // Sent to whatever FailCallback holds at this moment, so that name is set only if
            // RegisterCallback ran before InitTensorflow.
            UnityPlayer.UnitySendMessage(ReceiverName, FailCallback, "{\"status\":\"fail\"}");
        }
        // These arrays are allocated even after a failed load. Each side is ceil(size / 16): 512
        // gives 32, and 500 gives ceil(31.25) = 32. The last dimension is 17 for the heatmap, 34
        // for the offsets and 32 for each displacement array.
        heatmap = new float[DIM_BATCH_SIZE][(int) Math.ceil(DIM_IMG_SIZE_X / 16.0) ][(int) Math.ceil(DIM_IMG_SIZE_Y / 16.0)][17];
        offset = new float[DIM_BATCH_SIZE][(int) Math.ceil(DIM_IMG_SIZE_X / 16.0) ][(int) Math.ceil(DIM_IMG_SIZE_Y / 16.0)][34];
        forward = new float[DIM_BATCH_SIZE][(int) Math.ceil(DIM_IMG_SIZE_X / 16.0) ][(int) Math.ceil(DIM_IMG_SIZE_Y / 16.0)][32];
        backward = new float[DIM_BATCH_SIZE][(int) Math.ceil(DIM_IMG_SIZE_X / 16.0) ][(int) Math.ceil(DIM_IMG_SIZE_Y / 16.0)][32];
    }

    public void RegisterCallback(String posenetcallback, String gesturecallback, String failcallback) {
        Log.d(TAG, "_RegisterCallback");
        PosenetCallback = posenetcallback;
        GestureCallback = gesturecallback;
        FailCallback = failcallback;
    }

    // Data to be input to Tensorflow
    public void PoseAnalyze(float[] pixels) {
        // Inference runs off the caller's thread. Overlapping calls share posenetInput and the
        // output arrays.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PoseAnalyzing(pixels);
            }
        });
        t.start();
    }

    private void PoseAnalyzing(float[] pixels) {
        long one_time_start = SystemClock.uptimeMillis();
        ((Buffer) posenetInput).rewind();
        for (int i = 0; i < pixels.length; i++) {
            posenetInput.putFloat(pixels[i]);
        }

        ((Buffer) posenetInput).flip();
        Object[] inputs = {posenetInput};
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, heatmap);
        outputs.put(1, offset);
        outputs.put(2, forward);
        outputs.put(3, backward);

        // A new interpreter is built and closed on every call. Its outputs are matched by index to
        // the four arrays placed in the map above.
        Interpreter posenetInterpreter = new Interpreter(posenetModelBuffer, interpreterOptions);
        posenetInterpreter.runForMultipleInputsOutputs(inputs,outputs);

        // notify Unity
        String result = "{\"status\":\"success\"}";
        // Only a status string is sent. Unity fetches the tensors afterwards through getHeatmap
        // and the other getters.
        UnityPlayer.UnitySendMessage(ReceiverName, PosenetCallback, result);
        posenetInterpreter.close();
        long one_time_end = SystemClock.uptimeMillis();
        Log.d(TAG, "PoseAnalyze: Timecost to run model inference: " + Long.toString(one_time_end - one_time_start));

    }

    public float[] getHeatmap() {
        return FlattenArray(heatmap);
    }

    public float[] getOffset() {
        return FlattenArray(offset);
    }

    public float[] getForward() {
        return FlattenArray(forward);
    }

    public float[] getBackward() {
        return FlattenArray(backward);
    }

    /**
     * Copies in row-major order, with the last index varying fastest. All sizes come from the
     * first element at each level, so data must be rectangular and not empty. For example,
     * 1x32x32x17 yields 17,408 floats.
     */
    public float[] FlattenArray(float[][][][] data) {
        float[] array = new float[data.length * data[0].length * data[0][0].length * data[0][0][0].length];
        int cnt = 0;
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                for (int k = 0; k < data[0][0].length; k++) {
                    for (int l = 0; l <  data[0][0][0].length; l++) {
                        array[cnt++] = data[i][j][k][l];
                    }
                }
            }
        }
        return array;
    }

    public void GestureAnalyze(float[] pose, int size) {
        Log.d(TAG, "_GestureAnalyze");
        // scale into [0, 1]
        pose = scalePose(pose);
        // rearrange input
        pose = rearrangeInput(pose);
        // This is the upper limit on the autoencoder's mean squared error for a pose to count as a
        // known gesture.
        float baseline = 0.005f;
        // reconstruction error of the autoencoder; low error means a known gesture
        float score = gestureFilter(pose);
        if (score <= baseline) {
            Log.d(TAG, "GestureAnalyze: valid gesture");
            gestureRecognize(pose, baseline, score);
        } else {
            // A pose above the limit is still reported as a success, with gesture -1 and the error
            // it scored.
            String result = "{\"baseline\":" + baseline + ",\"mse\":"+score+",\"movement\": 1,\"gesture\": -1}";
            result = "{\"status\":\"success\",\"result\":" + result + "}";
            UnityPlayer.UnitySendMessage(ReceiverName, GestureCallback, result);
        }

    }

    private void gestureRecognize(float[] pose, float baseline, float score) {
        // Four bytes per float, written in native order to match the other model inputs.
        ByteBuffer estimatorInput = ByteBuffer.allocate((pose.length) * 4);
        estimatorInput.order(ByteOrder.nativeOrder());
        for (int i = 0; i < pose.length; i++) {
            estimatorInput.putFloat(pose[i]);
        }
        Interpreter estimatorInterpreter = new Interpreter(estimatorBuffer, interpreterOptions);
        // One score for each of the seven gesture classes.
        float[][] outputVal = new float[DIM_BATCH_SIZE][7];


        ((Buffer) estimatorInput).flip();
        estimatorInterpreter.run(estimatorInput, outputVal);
        estimatorInterpreter.close();

        // Takes the index of the largest score, and a tie keeps the earlier index. For example,
        // scores 0.1, 0.6, 0.6, ... give gesture 1.
        float maxval = outputVal[0][0];
        int gesture = 0;

        for (int i = 1; i < 7; i++) {
            if (maxval < outputVal[0][i]) {
                gesture = i ;
                maxval = outputVal[0][i];
            }
        }
        String result = "{\"baseline\":" + baseline + ",\"mse\":"+score+",\"movement\": 1,\"gesture\":" + gesture + "}";
        result = "{\"status\":\"success\",\"result\":" + result + "}";
        UnityPlayer.UnitySendMessage(ReceiverName, GestureCallback, result);
    }

    private float gestureFilter(float[] pose) {
        ByteBuffer filterInput = ByteBuffer.allocate(pose.length * 4);
        filterInput.order(ByteOrder.nativeOrder());
        for (int i = 0; i < pose.length; i++) {
            filterInput.putFloat(pose[i]);
        }

        // 26 outputs means 13 points as x,y pairs. The error loop reads pose[0..25], so pose must
        // have at least 26 values.
        float[][] outputVal = new float[DIM_BATCH_SIZE][26];

        ((Buffer) filterInput).flip();

        Interpreter filterInterpreter = new Interpreter(filterBuffer, interpreterOptions);
        filterInterpreter.run(filterInput, outputVal);
        filterInterpreter.close();

        float score = 0.0f;

        for (int i = 0; i < outputVal[0].length; i++) {
            score += Math.pow(pose[i] - outputVal[0][i], 2);
        }
        // The total is divided by a fixed 26, not by the array length.
        score = score / 26;
        Log.d(TAG, "gestureFilter: mse" + score);

        return score;
    }
    
    private float[] scalePose(float[] pose) {
        float[] scaledPose = new float[pose.length];
        // Starts from the first pair, so pose needs at least two values.
        float xmax = pose[0];
        float xmin = pose[0];
        float ymax = pose[1];
        float ymin = pose[1];
        // get min & max
        for (int i = 0; i < pose.length; i++) {
            float curr = pose[i];
            if (i % 2 == 0) {
                if (xmax < curr) {
                    xmax = curr;
                } else if (xmin > curr) {
                    xmin = curr;
                }
            } else {
                if (ymax < curr) {
                    ymax = curr;
                } else if (ymin > curr) {
                    ymin = curr;
                }
            }
        }
        // Each axis is scaled on its own to [0, 1]. For example, x values 2, 4 and 6 become 0, 0.5
        // and 1. If all values on an axis are equal, that axis gets 0/0, which is NaN.
        for (int i = 0; i < pose.length; i++) {
            if (i % 2 == 0) {
                scaledPose[i] = (pose[i] - xmin) / (xmax - xmin);
            } else {
                scaledPose[i] = (pose[i] - ymin) / (ymax - ymin);
            }
        }
        return scaledPose;
    }

    private float[] rearrangeInput(float[] pose) {
        float[] reordered = new float[pose.length];
        // Output pair i is taken from input point encoderReorder[i]. For example, output pair 1
        // takes input point 2, which is values 4 and 5. Only 13 entries exist, so a pose longer
        // than 26 values throws ArrayIndexOutOfBoundsException.
        int[] encoderReorder = {0, 2, 4, 6, 1, 3, 5, 8, 10, 12, 7, 9, 11};
        for (int i = 0; i < pose.length / 2; i++) {
            reordered[i * 2] = pose[encoderReorder[i] * 2];
            reordered[i * 2 + 1] = pose[encoderReorder[i] * 2 + 1];
        }
        return reordered;
    }

    private MappedByteBuffer loadModelFile(String MODEL_PATH) throws IOException {
        AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
        // openFd gives a descriptor into the APK together with the asset's offset and length. It
        // only works for assets stored uncompressed.
        AssetFileDescriptor fileDescriptor = assetManager.openFd(MODEL_PATH);

        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        // Maps only this asset's byte range inside the APK, read-only, for the Interpreter to read
        // directly.
        // The mapping stays valid after the stream and descriptor are closed.
        MappedByteBuffer modelBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        inputStream.close();
        fileDescriptor.close();
        return modelBuffer;

    }


    // helper - load a new image
    private Bitmap loadBitmap(String imagePath) throws IOException {
        // Returns whatever BitmapFactory decodes from the asset stream, which is null when the
        // data is not a decodable image.
        AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
        InputStream istr = assetManager.open(imagePath);
        return BitmapFactory.decodeStream(istr);
    }


    /**
     * Gets the number of cores available in this device.
     * @return The number of available processors, or 1 on API levels below 17
     */
    private int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // This count becomes the interpreter thread count in InitTensorflow.
            return Runtime.getRuntime().availableProcessors();
        }
        return 1;
    }


}
