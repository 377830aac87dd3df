package app.waveform;

import android.content.Context;
import android.util.Log;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.postprocess.PlayerControl;
import app.table.Grid;

/* Builds the mipmap Grid of an audio file and reads and writes it
 * in the mipmap directory.
 */
public class MipMapBuilder {
    /**
     * Set by MipMapLoader.createBuilder; MipMapTask casts it to MipMapLoader.
     */
    public PlayerControl.PlayerListener listener;

    // highest absolute sample value seen while building
    public float peak = 0f;
    public String directory;

    /**
     * A failure to create the directory is only logged. Later reads or writes there then fail with
     * IOException.
     */
    public MipMapBuilder(Context context)
    {
        // Make sure mipmap directory exists.
        File mipmapDirectory = new File(context.getFilesDir(), "mipmap");
        directory = mipmapDirectory.getAbsolutePath();

        try {
            if (!mipmapDirectory.exists())
            {
                if (!mipmapDirectory.mkdirs()) {
                    throw new IOException("Cannot create mipmap directory " + directory);
                }
            }
            // directory exists
        }
        catch (IOException | SecurityException e) {
            Log.e("MipMapBuilder", "MipMapBuilder: " + "error " + e.getMessage());
        }
    }

    /* Returns the Grid stored in a mipmap file.
    * Throws InvalidMipMapException if the file has another version.
    */
    public static Grid read(MipMapBuilder builder, String pathName) throws IOException, MipMapBuilder.InvalidMipMapException {
        // Open a stream to read the associated pathName
        DataInputStream is = new DataInputStream(
                                 new BufferedInputStream(
                                     new FileInputStream(
                                         pathName)));
        try {

        int fileVersion = is.readInt();

        // The version is checked before anything else, so other layouts are rejected before
        // parsing.
        if (fileVersion != MipMapBuilder.VERSION) {
            throw builder.new InvalidMipMapException("Invalid mipmap version found");
        }

        int rows = is.readInt();
        int columns = is.readInt();
        // Named width, but this is the value build writes from grid.height.
        int width = is.readInt();
        // the stored peak is not used when reading
        is.readFloat();

        Grid grid = new Grid(rows);

        // Grid can provide width and height
        grid.width = columns;
        grid.height = width;

        for (int channel = 0; channel < rows; channel++) {
            int cells = is.readInt();

            for (int sample = 0; sample < cells; sample++) {
                int size = is.readInt();
                // Every cell repeats the same scale, so the last one read stands.
                grid.scale = is.readFloat();

                List<Float> samples = new ArrayList<>(size);

                for (int item = 0; item < size; item++) {
                    samples.add(is.readFloat());
                }

                Grid.Cell cell = new Grid.Cell(samples);
                // The index equals the current size, so cells are appended in file order.
                grid.rows.get(channel).cells.add(sample, cell);
            }
        }

        return grid;
        } finally {
            is.close();
        }
    }

    public class InvalidMipMapException extends Exception {
        public InvalidMipMapException(String message) {
            super(message);
        }
    }

    /**
     * Level 0 holds one absolute peak per 10 ms chunk per channel. downsample then appends coarser
     * levels.
     */
    public static Grid build(MipMapBuilder builder, AudioFile audioFile, String pathName) throws IOException {
        audioFile.open();

        int rows = audioFile.getChannels();
        int samplingRate = audioFile.getSampleRate();
        int duration = audioFile.getAudioLengthMs();

        // Construct the grid upon duration and channels
        Grid grid = new Grid(rows);
        grid.width = samplingRate;
        grid.height = duration;
        try {

        // peak values of each channel at full resolution
        List<List<Float>> channels = new ArrayList<>(rows);

        for (int channel = 0; channel < rows; channel++) {
            channels.add(channel, new ArrayList<Float>());
        }

        // Read the file in chunks of 10 ms of interleaved samples
        int chunkSize = samplingRate * 10 / 1000 * rows;
        float[] values = new float[chunkSize];

        while (true) {
            int n = audioFile.read(values, 0, chunkSize);
            if (n <= 0) {
                break;
            }

            for (int c = 0; c < rows; c++) {
                float max = 0f;

                // Samples are interleaved: channel c starts at index c and steps by the channel
                // count, also in a short last chunk.
                for (int s = c; s < n; s += rows) {
                    // take the absolute sample value
                    if ((values[s]) < 0) {
                        values[s] = -values[s];
                    }

                    if (values[s] > max) {
                        max = values[s];
                    }
                } // end each sample

                channels.get(c).add(max);

                // builder.peak is not reset here, so it holds the highest value over every build
                // on this builder.
                if (max > builder.peak) {
                    builder.peak = max;
                }
            } // end each channel
        } // end read

        for (int c = 0; c < rows; c++) {
            List<Float> list = channels.get(c);
            grid.rows.get(c).cells.add(new Grid.Cell(list));
        }

        // Add the coarser levels
        builder.downsample(grid, 0);
        } finally {
            audioFile.close();
        }

        // Write the mipmap data
        DataOutputStream os =
            new DataOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(
                        pathName)));
        try {

        int rowCount = grid.rowCount();
        int cols = grid.width;
        int size = grid.height;

        // Write the format version
        os.writeInt(MipMapBuilder.VERSION);

        os.writeInt(rowCount);
        os.writeInt(cols);
        os.writeInt(size);
        // Stored for completeness; read skips it.
        os.writeFloat(builder.peak);

        for (int c = 0; c < rowCount; c++) {
            int cells = grid.columnCount();
            os.writeInt(cells);

            for (int s = 0; s < cells; s++) {
                List<Float> sample = grid.valuesAt(c, s);
                int samples = sample.size();
                os.writeInt(samples);
                os.writeFloat(grid.scale);

                for (int item = 0; item < samples; item++) {
                    os.writeFloat(sample.get(item));
                }
            }
        }

        } finally {
            os.close();
        }
        return grid;
    }

    /**
     * Files with any other value are deleted and rebuilt by MipMapTask, so change it whenever the
     * layout changes.
     */
    static final int VERSION = 1003;
    /**
     * Appends halved levels per row until a level has fewer than 256 values. For example, 1000
     * values give levels of 1000, 500 and 250.
     */
    public final void downsample(Grid grid, int depth) {
        List<Float> values = new ArrayList<>();

        for (int c = 0; c < grid.rowCount(); c++) {
            // values of this channel at the given depth
            values = grid.valuesAt(c, depth);

            // stop once a level has fewer than 256 values
            if (values.size() < 256) {
                return;
            }

            // halve the resolution, keeping the larger value of each pair
            List<Float> downSamples = new ArrayList<>(values.size() / 2);

            for (int v = 0; v < values.size(); v += 2) {
                float val = values.get(v);

                // With an odd count the last value is kept alone, so 5 values become 3.
                if (values.size() > v + 1
                    && values.get(v + 1) > val) {
                    // get the larger value of x, x+1
                    val = values.get(v + 1);
                }

                downSamples.add(val);
            }

            grid.rows.get(c).cells.add(new Grid.Cell(downSamples));
        }

        // the scale halves with each level
        if (grid.scale == 0f) {
            // Starting from 0, scale becomes the size of the newest level: 500, then 250 in the
            // example above.
            grid.scale = (float) (values.size() / 2);
        }
        else {
            grid.scale = (float) (grid.scale / 2);
        }

        // One level per halving. An hour at 10 ms is 360000 values, which adds 11 levels.
        downsample(grid, depth + 1);
    }
}
