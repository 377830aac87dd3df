/*
 * Exports a recording read from a Uri into new MediaStore entries. It checks free space, trims the
 * audio between cue timestamps, and either writes WAV through exportFile or hands each range to a
 * FileConversionBase for AAC encoding. Instance fields carry state across calls: startMs and endMs
 * bound the current range, outputUri names the entry last created, and inputUri and recordingName
 * feed metadata copying. processListener turns conversion events into listener calls and counts
 * segments through cueIndex and cueCount. processNewRecording can block on this object's monitor
 * until the activity sets replaceConfirmed and notifies.
 */
package app.postprocess;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.galrera.motiv.R;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;
import com.galrera.motiv.usbaudiolib.AudioFile;

import analytics2.StorageInfo;

import androidx.appcompat.app.AlertDialog;

import app.audio.FileConversionBase;
import app.core.DialogFactory;
import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.table.Record;

import base.HostActivity;

import java.io.IOException;
import java.util.List;

public class UriPostProcessor extends AudioExporter {

	private static final String TAG = "PostProcessImplWithUri";

	/**
	 * Source of the recording; processListener copies metadata and media extras from it when a
	 * conversion completes, so processSegments and processExisting set it before encoding.
	 */
	public Uri inputUri;
	public String recordingName;
	/**
	 * MediaStore entry most recently created; each segment or encode overwrites it, and
	 * notifyQueue, processListener and dialogListener act on whatever it holds at that moment.
	 */
	public Uri outputUri;

	/**
	 * Needed by promptKeepEdits; when null the prompt only logs an error and returns.
	 */
	public HostActivity mActivity;
	/**
	 * Set by the activity when the user allowed replacing the original, before it notifies.
	 */
	public boolean replaceConfirmed;

	public UriPostProcessor(Context context) {
		super(context);
	}

	/**
	 * Compares the file size in whole megabytes, rounded down by the two integer divisions
	 * (5,500,000 bytes gives 5), with the free space; returns a message when the file is at least
	 * as large, else null, and callers only test for non-null.
	 */
	public final String checkStorage(Uri fileUri) {
		long fileLengthInMbytes = MediaStoreUtils.getFileSize(context, fileUri) / 1024 / 1024;
		long available = StorageInfo.getAvailableMb();
		if (fileLengthInMbytes >= available) {
			Log.i(TAG, "writeFile() originalFileUri  = " + fileUri + " originalFileLengthInMbyte = " + fileLengthInMbytes + " availableStorage = " + available);
			return ("There is not enough file space left");
		}
		return null;
	}

	/**
	 * Splits the source into consecutive AAC files, one per name: segment i spans cue i to cue i+1
	 * once padCues has been given the source length, and each range goes to startEncoding.
	 */
	@Override
	public void processSegments(final Uri originalFileUri, final List<String> newIndexedRecordingNames, FileConversionBase.BitRate targetBitRate, final List<Record> cuePoints, FileConversionBase conversion) {
		String lastError = checkStorage(originalFileUri);
		if (lastError != null) {
			listener.onError();
			return;
		}
		conversion.listener = processListener;
		inputUri = originalFileUri;

		// Routes processListener.onComplete to its per-segment branch, which reports onSegmentDone
		// and clears this flag after the last segment.
		useEnhancer = true;

		int newFileOffsetMs = 0;
		int beginMs = 0;
		int endMs = 0;
		int fadeInMs = 0;
		long durationMs = 0;
		int sampleRate = 0;
		int channels = 0;

		try {
			AudioFile originalAudioFile = AudioFile.fromUri(originalFileUri);
			originalAudioFile.open();
			sampleRate = originalAudioFile.getSampleRate();
			channels = originalAudioFile.getChannels();
			long originalAudioDurationMs = originalAudioFile.getAudioLengthMs();
			cueCount = newIndexedRecordingNames.size();

			originalAudioFile.close();

			padCues(cuePoints, originalAudioDurationMs);

			for (int i=0; i< newIndexedRecordingNames.size(); i++){

				int currentIndex = i+ 1;
				String newIndexedRecordingName = newIndexedRecordingNames.get(i);

				// Names beyond the cue pairs are dropped: with three names and three cues only two
				// ranges exist, so the loop returns when i reaches 2.
				if (currentIndex >= cuePoints.size()){
					return;
				}
				Record beginCue = cuePoints.get(currentIndex - 1);
				Record midCue = cuePoints.get(currentIndex);

				// The fields startMs and this.endMs must hold the range before startEncoding,
				// which reads startMs as the offset, and before notifyQueue reads both; the int
				// locals shadow them for arithmetic.
				startMs = beginCue.timestamp;
				beginMs = (int) startMs;
				this.endMs = midCue.timestamp;
				endMs = (int) this.endMs;
				// Passed as startEncoding's fadeOutMs, so each segment's fadeOutStart equals its
				// end time.
				newFileOffsetMs = endMs;

				recordingName = newIndexedRecordingName;
				if (enhancerMode != AudioEnhancerPlugin.AudioEnhancerMode.OFF) {
					if (changeObserver != null) {
						// Set audio enhancer start/endpoints
						changeObserver.onAudioExtentChange((int) startMs, (int) endMs);
					}
				}
				long startTime = System.currentTimeMillis();

				durationMs = endMs - beginMs;
				// Multiplies before dividing by 1000: 48000 Hz, 2 channels, 1500 ms gives
				// 48000 * 2 * 1500 / 1000 = 144000; 44100 Hz keeps its fractional per-ms rate.
				int numSamples = (int) ((long) sampleRate * channels * durationMs / 1000);

				startEncoding(originalFileUri, newIndexedRecordingName, targetBitRate, conversion, durationMs, fadeInMs, newFileOffsetMs, numSamples);
				// stereo is set true by processListener.onCancelled, so a cancellation reported
				// before startEncoding returns stops the remaining segments; onComplete sets it
				// back to false.
				if (stereo) return;

				ensureMinDuration(startTime);
			}
		} catch (IOException e) {
			lastError = e.getMessage();
			listener.onError();
		}
	}

	/**
	 * Writes the trimmed range to a new WAV entry, copies metadata, then updates the original's
	 * status. Result 1 completes at once; result 2 blocks this thread until the activity decides
	 * on replacement; any other result returns with no further listener call.
	 */
	@Override
	public void processNewRecording(final Uri originalFileUri, final String title, final List<Record> cuePoints) {

		recordingName = title;

		// Check for storage
		String lastError = checkStorage(originalFileUri);
		if (lastError != null) {
			listener.onError();
			return;
		}

		final String extension = "wav";
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		final String mimeType = mime.getMimeTypeFromExtension(extension);
		outputUri = MediaStoreUtils.createMediaUri(context,title, "Music/Motiv Recordings", mimeType);

		AudioFile rawAudioFile = null;
		AudioFile targetAudioFile = null;

		try {
			rawAudioFile = AudioFile.fromUri(originalFileUri);
			targetAudioFile = AudioFile.fromUri(outputUri);

		} catch (IOException e) {
			lastError = e.getMessage();
		}
		if (lastError != null) {
			// Once the output entry exists, each failure updates its status with code 2006 before
			// reporting onError.
			MediaStoreUtils.updateStatus(context, outputUri, 2006);
			listener.onError();
			return;
		}

		applyCues(cuePoints);

		String exportError = exportFile(rawAudioFile, targetAudioFile);
		if (exportError != null || cancelled) {
			MediaStoreUtils.updateStatus(context, outputUri, 2006);
			listener.onError();
			return;
		}

		MediaStoreUtils.copyMetadata(context, originalFileUri, outputUri, title);
		MediaStoreUtils.copyMediaExtras(context, originalFileUri, outputUri);

		int status = MediaStoreUtils.updateStatus(context, originalFileUri, 2005);
		switch (status) {
			case 1: {
				// Exported saved copy--okay to replace original
				listener.onStart(title);
				int duration = (int) (endMs - startMs);
				MediaStoreUtils.setRecordingMetadata(context, outputUri, title, duration, 0);
				notifyQueue(title, "." + extension, 1);
				listener.onComplete(originalFileUri, MediaStoreUtils.getDisplayName(context, outputUri));
				break;
			}
			case 2: {
				try {
					// wait() needs this object's monitor, and the activity must set
					// replaceConfirmed and call notify on this same instance to wake it. Clearing
					// the flag first keeps an earlier confirmation from carrying over.
					synchronized (this) {
						replaceConfirmed = false;
						// Wait for user response
						wait();
						// Response received--see if okay to replace original, otherwise user chose to preserve edit
						if (replaceConfirmed) {
							// The status update is retried after confirmation; if it still does
							// not return 1, nothing further is reported.
							status = MediaStoreUtils.updateStatus(context, originalFileUri, 2005);
							if (status == 1) {
								listener.onStart(title);
								int duration = (int) (endMs - startMs);
								MediaStoreUtils.setRecordingMetadata(context, outputUri, title, duration, 0);
								MediaStoreUtils.copyMetadata(context, originalFileUri, outputUri, title);
								MediaStoreUtils.copyMediaExtras(context, originalFileUri, outputUri);
								notifyQueue(title, "." + extension, 1);
								listener.onComplete(originalFileUri, MediaStoreUtils.getDisplayName(context, outputUri));
							}
						} else {
							// title holds the extension here; promptKeepEdits passes it to
							// nextAvailableName and appends it to the suggested name.
							this.title = "." + extension;
							promptKeepEdits();
						}
					}
				} catch (InterruptedException ie) {
					Log.i(TAG, "deleteMarkedFiles(): InterruptedException caught while waiting");
					MediaStoreUtils.updateStatus(context, outputUri, 2006);
					listener.onError();
				}
				break;
			}
		}

	}

	/**
	 * Encodes the whole cued range as one AAC file; useEnhancer is not set here.
	 */
	@Override
	public void processExisting(Uri originalFileUri, String originalFileName, FileConversionBase.BitRate targetBitRate, List<Record> cuePoints, FileConversionBase conversion) {
		recordingName = originalFileName;
		this.inputUri = originalFileUri;

		String lastError = checkStorage(originalFileUri);
		if (lastError != null) {
			listener.onError();
			return;
		}

		conversion.listener = processListener;

		AudioFile originalAudioFile = null;
		try {
			originalAudioFile = AudioFile.fromUri(originalFileUri);
			originalAudioFile.open();
			int sampleRate = originalAudioFile.getSampleRate();
			int channels = originalAudioFile.getChannels();

			applyCues(cuePoints);

			originalAudioFile.close();
			// With startMs 0, endMs 2000 and a 44100 Hz mono file, numSamples is 44100 * 1 * 2000
			// / 1000 = 88200.
			long durationMs = (int) (endMs - startMs);
			int numSamples = (int)((long) sampleRate * channels * durationMs / 1000);

			startEncoding(originalFileUri, originalFileName, targetBitRate, conversion, durationMs, fadeInMs, fadeOutMs, numSamples);

		} catch (IOException e) {
			lastError = e.getMessage();
			listener.onError();
		}
	}

	/**
	 * Same export as processNewRecording but without touching the original's status: the new WAV
	 * is registered with fromAction 2 and onComplete receives the new Uri and the given title.
	 */
	@Override
	public void processSimple(Uri originalFileUri, final String title, final List<Record> cuePoints) {

		recordingName = title;
		// Check for file size vs. extra space on device
		String lastError = checkStorage(originalFileUri);
		if (lastError != null) {
			listener.onError();
			return;
		}

		final String extension = "wav";
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		final String mimeType = mime.getMimeTypeFromExtension(extension);
		outputUri = MediaStoreUtils.createMediaUri(context,title, "Music/Motiv Recordings", mimeType);

		AudioFile targetAudioFile = null;
		AudioFile rawAudioFile = null;
		try {
			rawAudioFile = AudioFile.fromUri(originalFileUri);
			targetAudioFile = AudioFile.fromUri(outputUri);
		} catch (IOException io) {
			lastError = io.getMessage();
		}
		if (lastError != null) {
			MediaStoreUtils.updateStatus(context,outputUri, 2006);
			listener.onError();
			return;
		}

		applyCues(cuePoints);

		String exportError = exportFile(rawAudioFile, targetAudioFile);
		if (exportError != null || cancelled) {
			MediaStoreUtils.updateStatus(context,outputUri, 2006);
			listener.onError();
			return;
		}

		int durationMs = (int) (endMs - startMs);
		MediaStoreUtils.setRecordingMetadata(context, outputUri, title, durationMs, 0);
		MediaStoreUtils.copyMetadata(context, originalFileUri, outputUri, title);
		MediaStoreUtils.copyMediaExtras(context, originalFileUri, outputUri);
		notifyQueue(title, "." + extension, 2);
		listener.onComplete(outputUri, title);
	}

	/**
	 * Exports each cue range as its own WAV entry in turn, reusing one source AudioFile; the
	 * source is opened only to read its length for padCues and is closed before any export.
	 */
	@Override
	public void processBatch(Uri originalFileUri, List<String> newFileNames, List<Record> cuePoints) {
		String lastError = checkStorage(originalFileUri);
		if (lastError != null) {
			listener.onError();
			return;
		}
		// These locals shadow inherited fields of the same name, so the range itself is stored
		// through this.endMs.
		int endMs;
		long durationMs;
		AudioFile rawAudioFile;
		try {
			rawAudioFile = AudioFile.fromUri(originalFileUri);
			rawAudioFile.open();

			long originalAudioDurationMs = rawAudioFile.getAudioLengthMs();
			padCues(cuePoints, originalAudioDurationMs);

			rawAudioFile.close();

			for (int i=0; i< newFileNames.size(); i++) {
				String newRecordingName = newFileNames.get(i);

				int currentIndex = i+ 1;
				if (currentIndex >= cuePoints.size()) {
					return;
				}
				startMs = cuePoints.get(currentIndex - 1).timestamp;
				this.endMs = cuePoints.get(currentIndex).timestamp;
				endMs = (int) this.endMs;
				recordingName = newRecordingName;
				// Each segment fades in from 0, and fadeOutMs is set to its own end time, an
				// absolute position within the source.
				fadeInMs = 0;
				fadeOutMs = endMs;

				if (enhancerMode != AudioEnhancerPlugin.AudioEnhancerMode.OFF) {
					if (changeObserver != null) {
						// Set audio enhancer start/endpoints
						changeObserver.onAudioExtentChange((int) startMs, (int) endMs);
					}
				}

				final String extension = "wav";
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				final String mimeType = mime.getMimeTypeFromExtension(extension);
				outputUri = MediaStoreUtils.createMediaUri(context, recordingName, "Music/Motiv Recordings", mimeType);
				AudioFile targetAudioFile = AudioFile.fromUri(outputUri);
				long startTime = System.currentTimeMillis();
				// Apply changes, export to disk
				String exportError = exportFile(rawAudioFile, targetAudioFile);
				if (exportError != null || cancelled) {
					MediaStoreUtils.updateStatus(context, outputUri, 2006);
					listener.onError();
					return;
				}

				durationMs = this.endMs - startMs;
				MediaStoreUtils.setRecordingMetadata(context, outputUri, recordingName, (int)durationMs, 0);
				MediaStoreUtils.copyMetadata(context, originalFileUri, outputUri, recordingName);
				MediaStoreUtils.copyMediaExtras(context, originalFileUri, outputUri);
				notifyQueue(newRecordingName, "." + extension, 2);
				listener.onSegmentDone(newRecordingName, i+1, newFileNames.size());
				ensureMinDuration(startTime);
			}

		} catch (IOException e) {
			lastError = e.getMessage();
			listener.onError();
		}
	}

	/**
	 * Loads the range, fades and sample limit into conversion, creates an .m4a entry named from
	 * the sanitized recording name, and points outputUri at it before starting, so
	 * processListener's metadata and notifyQueue calls target that entry.
	 */
	public final void startEncoding(Uri originalFileUri, String newRecordingName, FileConversionBase.BitRate targetBitRate, FileConversionBase conversion, long durationMs, int fadeInMs, int fadeOutMs, int numSamples) {
		conversion.startOffsetMs = (int) startMs;
		conversion.fadeInEnd = fadeInMs;
		conversion.fadeOutStart = fadeOutMs;
		conversion.durationSeconds = durationMs;
		conversion.maxSamples = numSamples;

		String title = MediaStoreUtils.sanitizeName(newRecordingName) + ".m4a";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
		Uri tempUri = MediaStoreUtils.createMediaUri(context,title,"Music/Motiv Recordings",mimeType);
		outputUri = tempUri;

		conversion.startAacConversion(originalFileUri, newRecordingName, tempUri, title, targetBitRate);
	}

	/**
	 * Registers outputUri with RecordingImporter using its current size, modification date and
	 * endMs - startMs; call it only after outputUri and the range fields describe the file just
	 * written.
	 */
	public final void notifyQueue(String title, String fileExtension, int fromAction) {
		int durationInSeconds = (int) (endMs - startMs);
		long bytes = MediaStoreUtils.getFileSize(context,outputUri);
		long date = MediaStoreUtils.getDateModified(context,outputUri);

		RecordingImporter ri = RecordingImporter.getInstance();
		ri.importRecording(outputUri, title, bytes, durationInSeconds, date, fileExtension, fromAction);
	}

	/**
	 * On completion either advances cueIndex toward cueCount (with cueCount 3, the third
	 * completion resets both counters and clears useEnhancer) or reports one onComplete with a
	 * null name; metadata, importing and media extras follow in both cases.
	 */
	public FileConversionBase.ConversionListener processListener = new FileConversionBase.ConversionListener() {
		@Override
		public void onStart() {
			// Unused
		}

		@Override
		public void onResult(String oversizeFileName, long exportedDuration) {
			// Unused
		}

		@Override
		public void onProgress(int percent) {
			listener.onProgress(percent);
		}

		@Override
		public void onComplete(Uri convertedFileUri, String convertedFilePath, long convertedFileSize) {
			if (useEnhancer) {
				stereo = false;
				cueIndex++;
				listener.onSegmentDone(convertedFilePath, cueIndex, cueCount);

				if (cueIndex == cueCount) {
					cueIndex = 0;
					cueCount = 0;
					useEnhancer = false;
				}
			} else {
				listener.onComplete(convertedFileUri, null);
			}

			MediaStoreUtils.setRecordingMetadata(context, outputUri, convertedFilePath, convertedFileSize, 0);
			MediaStoreUtils.copyMetadata(context, inputUri, outputUri, convertedFilePath);
			notifyQueue(convertedFilePath, ".m4a", 2);

			MediaStoreUtils.copyMediaExtras(context, inputUri, outputUri);
		}

		@Override
		public void onCancelled(Uri partialFileUri) {
			stereo = true;
			listener.onCancelled();
		}
	};

	/**
	 * Answers the keep-edits dialog: a rename action registers the saved WAV and completes, while
	 * the dialog action dismisses, updates the output status with 2006 and reports onError.
	 */
	public DialogFactory.RenameCallback dialogListener = new DialogFactory.RenameCallback() {
		@Override
		public void onRenameAction(View view, String newName, DialogFactory.FileAction action) {
			int convertedFileSize = (int)(endMs - startMs);
			MediaStoreUtils.setRecordingMetadata(context, outputUri, newName, convertedFileSize, 0);
			notifyQueue(newName, ".wav", 2);
			listener.onComplete(outputUri, MediaStoreUtils.getDisplayName(context, outputUri));
		}

		@Override
		public void onRenameDialogAction(AlertDialog dialog, String name) {
			dialog.dismiss();
			MediaStoreUtils.updateStatus(context,outputUri, 2006);
			listener.onError();
		}

		@Override
		public void onRenameResult(String tag, DialogFactory.FileAction action) {
			// Unused
		}

		@Override
		public void onRenameCancel(DialogFactory.FileAction action) {
			// Unused
		}
	};

	/**
	 * Lets the user keep the edited copy under a new name: builds the options here, then computes
	 * the suggested name and shows the dialog on the UI thread through mActivity.
	 */
	public final void promptKeepEdits() {
		if (mActivity == null) {
			Log.e(TAG, " no activity");
			return;
		}

		String[] options = new String[]{context.getString(R.string.txt_name_new_recording_to_preserve_edits), "",
		context.getString(R.string.txt_save_action), context.getString(R.string.txt_cancel_button)};
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String newName = MediaFileUtils.nextAvailableName(context, recordingName, title);
				newName += title;

				DialogFactory.showRenameDialog(context, options, newName, -1, dialogListener, DialogFactory.FileAction.SAVE);
			}
		});
	}
}
