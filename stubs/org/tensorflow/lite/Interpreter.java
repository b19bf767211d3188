// Replacement for TensorFlow Lite's Java Interpreter, whose AAR ships only Android JNI libraries.
// It keeps the members that MovementClassifier calls and hands the work to TensorFlow Lite's own
// runtime through its C API, as packaged in org.bytedeco:tensorflow-lite.
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.tensorflowlite.TfLiteInterpreter;
import org.bytedeco.tensorflowlite.TfLiteInterpreterOptions;
import org.bytedeco.tensorflowlite.TfLiteModel;
import org.bytedeco.tensorflowlite.TfLiteTensor;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    // The C model reads the caller's direct buffer, such as a mapped model file, in place for
    // its whole life.
    private final ByteBuffer modelBuffer;
    private final TfLiteModel model;
    private final TfLiteInterpreter interpreter;

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        this.modelBuffer = modelBuffer;
        model = TfLiteModelCreate(new BytePointer(modelBuffer), modelBuffer.capacity());
        if (model == null) {
            throw new IllegalArgumentException("Cannot create a model from the given buffer");
        }
        TfLiteInterpreterOptions nativeOptions = TfLiteInterpreterOptionsCreate();
        TfLiteInterpreterOptionsSetNumThreads(nativeOptions, options.numThreads);
        interpreter = TfLiteInterpreterCreate(model, nativeOptions);
        TfLiteInterpreterOptionsDelete(nativeOptions);
        if (interpreter == null || TfLiteInterpreterAllocateTensors(interpreter) != kTfLiteOk) {
            close();
            throw new IllegalArgumentException("Cannot create an interpreter for the model");
        }
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Map.of(0, output));
    }

    // Inputs are ByteBuffers, copied byte for byte from position to limit straight into the
    // tensor; outputs are float arrays of any rank, filled in row-major order.
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        for (int i = 0; i < inputs.length; i++) {
            // An input given as a float array throws ClassCastException here, unlike TensorFlow
            // Lite's Interpreter, which also accepts Java arrays as inputs.
            ByteBuffer input = (ByteBuffer) inputs[i];
            TfLiteTensor tensor = TfLiteInterpreterGetInputTensor(interpreter, i);
            long size = TfLiteTensorByteSize(tensor);
            if (input.remaining() != size) {
                throw new IllegalArgumentException("Cannot copy " + input.remaining()
                        + " bytes to input " + i + " of " + size + " bytes");
            }
            new BytePointer(TfLiteTensorData(tensor)).capacity(size).asByteBuffer()
                    .put(input.duplicate());
        }
        if (TfLiteInterpreterInvoke(interpreter) != kTfLiteOk) {
            throw new IllegalStateException("Inference failed");
        }
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            TfLiteTensor tensor = TfLiteInterpreterGetOutputTensor(interpreter, output.getKey());
            long size = TfLiteTensorByteSize(tensor);
            float[] values = new float[(int) (size / 4)];
            new FloatPointer(TfLiteTensorData(tensor)).get(values);
            if (fill(output.getValue(), values, 0) != values.length) {
                throw new IllegalArgumentException("Output " + output.getKey() + " does not hold "
                        + size + " bytes");
            }
        }
    }

    // Copies values from index at into the array, row-major; returns the index after the last.
    private static int fill(Object array, float[] values, int at) {
        if (array instanceof float[]) {
            float[] row = (float[]) array;
            if (at + row.length > values.length) {
                return values.length + 1;
            }
            System.arraycopy(values, at, row, 0, row.length);
            return at + row.length;
        }
        // An output given as a ByteBuffer or an int or long array fails this cast, unlike
        // TensorFlow Lite's Interpreter, which fills those too.
        for (Object item : (Object[]) array) {
            at = fill(item, values, at);
        }
        return at;
    }

    @Override
    public void close() {
        if (interpreter != null) {
            TfLiteInterpreterDelete(interpreter);
        }
        TfLiteModelDelete(model);
    }
}
