/*
 * Marks moved recordings as selected when their name matches an item in selectedDeletedList, then
 * makes movedRecordings the fragment's list and hands it to the adapter.
 */
package app.audio2;

public class RefreshListRunnable implements Runnable {

    public final RecordingFragment fragment;

    public RefreshListRunnable(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        for (RecordingItem selectedItem : fragment.selectedDeletedList) {
            // Check if same file exists in move list
            String selectedFileName = selectedItem.name;
            for (RecordingItem item : fragment.movedRecordings) {
                if (item.name.equals(selectedFileName))
                    item.selected = true;    // Found selected item in moved list
            }
            // Runs once per selected item; with an empty selectedDeletedList the list is never
            // swapped.
            fragment.recordings = fragment.movedRecordings;
            fragment.listAdapter.setFiles(fragment.recordings);
        }
    }
}
