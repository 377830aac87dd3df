package preset;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galrera.motiv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import analytics.consent.AnalyticsManager;
import analytics.consent.NoOpAnalyticsTracker;
import app.core.MediaFileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PresetManagerTest {

    private Activity activity;
    private File dir;

    @Before
    public void setUp() {
        AnalyticsManager.tracker = new NoOpAnalyticsTracker();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dir = new File(activity.getApplicationInfo().dataDir, "Presets");
    }

    private static EditText nameField(AlertDialog dialog) {
        return dialog.findViewById(R.id.editTextName);
    }

    private static void save(AlertDialog dialog, String name) {
        nameField(dialog).setText(name);
        dialog.findViewById(R.id.buttonPositive).performClick();
    }

    @Test
    public void savesUnderTheChosenNameAndOverwritesOnlyWhenConfirmed() {
        PresetManager manager = new PresetManager(activity);
        assertTrue(dir.isDirectory());
        manager.content = "{\"name\":\"Shure MV7\"}";
        manager.showSaveDialog(false);
        assertEquals("Preset 1", nameField(manager.saveDialog).getText().toString());
        save(manager.saveDialog, "Talk");
        File file = new File(dir, "Talk");
        assertEquals("{\"name\":\"Shure MV7\"}\n", MediaFileUtils.readFileText(file.getPath()));

        // A new manager knows the saved name: the suggestion counts on, and the same name is only
        // written after the overwrite prompt is confirmed.
        PresetManager second = new PresetManager(activity);
        second.content = "{\"name\":\"Shure MV88+\"}";
        second.showSaveDialog(false);
        assertEquals("Preset 2", nameField(second.saveDialog).getText().toString());
        save(second.saveDialog, "Talk");
        assertTrue(second.overwriteDialog.isShowing());
        assertEquals("{\"name\":\"Shure MV7\"}\n", MediaFileUtils.readFileText(file.getPath()));
        second.overwriteDialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals("{\"name\":\"Shure MV88+\"}\n", MediaFileUtils.readFileText(file.getPath()));
    }

    @Test
    public void invalidNameOrPendingDiscardWritesNothing() {
        PresetManager manager = new PresetManager(activity);
        manager.content = "{\"name\":\"Shure MV7\"}";
        manager.showSaveDialog(false);
        save(manager.saveDialog, "a/b");
        assertTrue(manager.invalidNameDialog.isShowing());

        manager.showSaveDialog(true);
        assertTrue(manager.notSaveDialog.isShowing());
        manager.notSaveDialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals(0, dir.list().length);
    }
}
