/*
 * Declares callbacks for delivering loaded cue records and a Grid, and for closing an editor.
 */
package app.postprocess;

import app.table.Grid;
import app.table.Record;

import java.util.List;

public interface CueEvents {
    interface CueListener {
        void onCuesLoaded(List<Record> cues);
        void onMipMapReady(Grid grid);
        void closeEditor();
    }
}
