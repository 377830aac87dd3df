/*
 * Runnable that writes tag fields to an audio file. When run, it takes five values from the fields
 * array, replaces an empty title with the fallback and passes them, with the path, to
 * AudioTag.writeTag.
 */
package app.core;

import com.galrera.motiv.taglibrary.AudioTag;

public final class TagWriteTask implements Runnable {
    public TagWriteTask(AudioTag fAudioTag, String path, String[] tagEditorValues, String music) {
        tag = fAudioTag;
        this.path = path;
        fields = tagEditorValues;
        fallback = music;
    }

    @Override
    public final void run() {
        AudioTag tag = this.tag;
        String file_path = this.path;
        String[] tvArr = fields;
        // An empty title is replaced by the fallback
        String str_title = tvArr[0].length() == 0 ? fallback : tvArr[0];

        // fields needs at least five entries, and index 3 must hold an integer string; otherwise
        // parseInt throws NumberFormatException before any tag is written.
        tag.writeTag(
                file_path,
                str_title,
                tvArr[1],
                tvArr[2],
                Integer.parseInt(tvArr[3]),
                tvArr[4]
        );
    }

    public final AudioTag tag;
    public final String path;
    public final String[] fields;
    public final String fallback;
}
