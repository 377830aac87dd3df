/*
 * Checks the preset list screen built from preset files in the app's data folder. Rows are grouped
 * under one header per microphone and sorted by file name inside each group. The test taps a row
 * to learn which file the details screen would open, then feeds back the result that screen would
 * return. It checks that a delete or a rename reorders the list, and that a later tap still opens
 * the preset now on that row.
 */
package com.galrera.motiv.presets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrera.motiv.presets.view.PresetUiView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import listpresenter.PresetListPresenterImpl;
import model.DeviceModels;
import preset.Preset;
import stubs.mic.StandInMicrophone;

@RunWith(RobolectricTestRunner.class)
public class PresetsActivityTest {
    // the product names the microphones report (the stand-in takes them from the app's own table)
    private static final String MV88_PLUS_NAME = StandInMicrophone.productName(DeviceModels.MV88_PLUS);
    private static final String MV7_NAME = StandInMicrophone.productName(DeviceModels.MV7);


    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the smallest JSON the list needs: the microphone name and a sample rate, stored under
     * the file name that becomes the row's sort key.
     */
    private static void write(File dir, String name, String micName) throws IOException {
        FileWriter writer = new FileWriter(new File(dir, name));
        writer.write("{\"name\":\"" + micName + "\",\"sampleRate\":2}");
        writer.close();
    }

    /**
     * Flattens the list into strings, marking headers with "# " and the microphone name, and
     * showing other rows by sort key.
     */
    private static List<String> rows(PresetUiView view) {
        List<String> rows = new ArrayList<>();
        for (Preset preset : view.presets) {
            rows.add(preset.header ? "# " + preset.name : preset.sortKey);
        }
        return rows;
    }

    // Taps a row and returns the file name the details screen is opened with.
    private static String open(PresetsActivity activity, PresetUiView view, int row) {
        // Assumes the row's view holder is bound; the looper is idled before each call so the list
        // has laid out its rows.
        view.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity().getStringExtra("fileName");
    }

    private static Intent result(String key, String value) {
        return new Intent().putExtra(key, value);
    }

    @Test
    public void listGroupsByMicSortsByNameAndFollowsDeleteAndRename() throws IOException {
        File dir = new File(context.getApplicationInfo().dataDir, "Presets");
        dir.mkdirs();
        // Written out of order, across two microphones, with names differing only in case, so that
        // both grouping and sorting are exercised.
        write(dir, "b vocal", MV88_PLUS_NAME);
        write(dir, "Talk", MV7_NAME);
        write(dir, "a quiet", MV88_PLUS_NAME);
        write(dir, "A band", MV88_PLUS_NAME);
        Intent intent = new Intent(context, PresetsActivity.class)
                .putExtra("micName", MV88_PLUS_NAME).putExtra("fwVersion", "1.2").putExtra("dspVersion", "3.4");
        PresetsActivity activity = Robolectric.buildActivity(PresetsActivity.class, intent).setup().get();
        PresetUiView view = ((PresetListPresenterImpl) activity.listPresenter).bridge.view;
        // Lets the list finish building and laying out its rows before they are read.
        ShadowLooper.idleMainLooper();

        // File names sort case-sensitively; each microphone's presets follow its header, in the
        // order of its first preset.
        assertEquals(List.of("# Shure MV88+", "A band", "a quiet", "b vocal", "# Shure MV7", "Talk"), rows(view));

        // Sorting is case-sensitive, so "A band" comes before "a quiet" ('A' is 65, 'a' is 97).
        // That puts "a quiet" on row 2, after the header on row 0 and "A band" on row 1.
        assertEquals("a quiet", open(activity, view, 2));
        // The delete result applies to the row last tapped, so "a quiet" is the one removed.
        shadowOf(activity).receiveResult(new Intent(activity, PresetDetailsActivity.class), Activity.RESULT_OK, result("delete", "delete"));
        assertEquals(List.of("# Shure MV88+", "A band", "b vocal", "# Shure MV7", "Talk"), rows(view));

        // The only preset of a microphone takes its header along.
        ShadowLooper.idleMainLooper();
        // With "a quiet" gone, the second microphone's only preset has moved up to row 4.
        assertEquals("Talk", open(activity, view, 4));
        shadowOf(activity).receiveResult(new Intent(activity, PresetDetailsActivity.class), Activity.RESULT_OK, result("delete", "delete"));
        assertEquals(List.of("# Shure MV88+", "A band", "b vocal"), rows(view));

        // A renamed preset moves to its place in its group, and a tap then opens the row tapped.
        ShadowLooper.idleMainLooper();
        assertEquals("A band", open(activity, view, 1));
        // "A band" renamed to "c band" now sorts after "b vocal". Tapping row 2 afterwards must
        // open "c band", not the name the row held before.
        shadowOf(activity).receiveResult(new Intent(activity, PresetDetailsActivity.class), Activity.RESULT_OK, result("rename", "c band"));
        assertEquals(List.of("# Shure MV88+", "b vocal", "c band"), rows(view));
        ShadowLooper.idleMainLooper();
        assertEquals("c band", open(activity, view, 2));
    }
}
