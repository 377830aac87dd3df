/*
 * Declares five ways to post-process a recording held at a Uri, each bounded by a list of Record
 * cue or segment-edge points; two of them also take a target bit rate and a FileConversionBase to
 * encode with.
 */
package app.postprocess;

import android.net.Uri;

import app.audio.FileConversionBase;
import app.table.Record;

import java.util.List;

public interface PostProcessor {
	void processExisting(Uri existingFileToBeProcessed, String originalFileName, FileConversionBase.BitRate bitRate, List<Record> cuePoints, FileConversionBase fileConversionBase);
	void processNewRecording(Uri existingFileToBeProcessed, String newRecordingName, List<Record> cuePoints);
	void processSegments(Uri existingFileToBeProcessed, List<String> newFileNames, FileConversionBase.BitRate bitRate, List<Record> segmentEdges, FileConversionBase conversionBase);
	void processBatch(Uri existingFileToBeProcessed, List<String> newFileNames, List<Record> segmentEdges);
	void processSimple(Uri existingFileToBeProcessed, String newFileName, List<Record> segmentEdges);


	/**
	 * Receives an implementation's events: start with a title, per-segment counts, percent
	 * progress, completion with a Uri and name, cancellation or error.
	 */
	interface PostProcessCallback {
		void onError();
		void onStart(String fileRenameTitle);
		void onSegmentDone(String tag, int currentIndex, int totalSegments);
		void onComplete(Uri filePathOrUri, String fileName);
		void onCancelled();
		void onProgress(int progress);
	}
}
