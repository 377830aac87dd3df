/*
 * Chooses a firmware package, unpacks it and drives the update of a USB device through a chain of
 * state objects. The package comes from the server download folder, the bundled "fw" assets, or a
 * new server download. The choice is reported to the caller through the callback's onError.
 * startUpdate extracts the package to the cache, reads the manifest versions and sets up progress
 * scaling, then calls state.onReady. setState runs the old state's onExit before the new state's
 * onEnter. Transport callbacks and UI cancel events are forwarded to whatever state is current. UI
 * work is posted to mainHandler.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motivfwupdater.implementations.MojoFwUpdater;

import analytics2.StorageInfo;

import analytics.consent.AnalyticsManager;

import app.oblanex.FirmwareParser;

import app.core.ProgressDialog2;

import checks.CollectionChecks;

import app.dsp.DspUpdateException;
import app.dsp.DspUpdater;

import app.download.DownloadTask;
import app.download.FileDownloaderImpl;

import app.download.setup.DownloadSetup;

import version.FirmwareVersion;
import app.fwpackage.PackageExtractor;

import session.DeviceSession;
import app.fwserver.DownloadListener;
import app.fwserver.DownloadRequest;
import app.api.TestModeState;

import provider.ServiceFactory;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.UsbDeviceMonitor;

import app.dspupdate.DspUpdateCallbacks;
import firmware.EditAction;

import app.update.ManifestUpdater;
import app.update.UpdateMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class FirmwareUpdater implements UpdateCallbacks {
	public Context context;
	public String fileNamePattern;
	/**
	 * Firmware bytes handed to the first upload attempt in UploadState.onEnter; if that attempt
	 * throws, the upload is retried with null.
	 */
	public byte[] firmwareData;
	public EditAction updater;
	public DspUpdateCallbacks transport;
	/**
	 * True only between WaitState.onEnter and WaitState.onExit.
	 */
	public boolean waiting;
	/**
	 * Download folder for server packages; the constructor creates it and findLocalPackage scans
	 * it.
	 */
	public String packageDir;
	public DeviceSession serverInfo;
	public TestModeState serverChecker;
	/**
	 * Listener that was on the manifest monitor before checkForUpdate swapped in fwInfoListener;
	 * both fwInfoListener callbacks put it back.
	 */
	public TestModeState.UpdateResult savedListener;
	public String targetVersion;
	public String bootVersion;
	/**
	 * Cache folder holding the unpacked package; DspState reads the manifest here and UploadState
	 * reads the firmware file here.
	 */
	public String extractedDir;
	public boolean dspUpdateNeeded;
	public UsbDevice usbDevice;
	public ProgressDialog2 manifestChecker;
	public Handler mainHandler;
	public String fwVersion;
	public String dspVersion;
	public String productName;
	/**
	 * Starts in StartState; replace it only through setState, so that the onExit and onEnter hooks
	 * run.
	 */
	public UpdateState state = new StartState();
	/**
	 * Progress offset and divisor that map each phase's 0–100 into one overall bar; startUpdate
	 * sets them to 50/2, or to 33/3 when a DSP update is needed.
	 */
	public int progressBase;
	public int progressScale;
	public UpdateCallbacks.UpdateObserver uiCallback;
	public UpdateCallbacks.UpdateCallback callback;

    /**
     * Called by startUpdate with the target version and the trimmed package firmware version; the
     * result decides whether the extra RetryState/WaitState pass happens.
     */
    public abstract boolean needsDspUpdate(String packageVer, String deviceVer);

    public abstract String getManifestName();
    public abstract String getFirmwareName();
    public abstract String getCommandTemplate();
    public abstract String getDeviceModel();

    /**
     * Builds a fresh upload helper and a DSP command transport, and binds mainHandler to the
     * context's main looper so that posted tasks run on the UI thread.
     */
    public FirmwareUpdater(Context context, String fileNamePattern, byte[] firmwareData) {
        this.context = context;
        this.fileNamePattern = fileNamePattern;
        this.firmwareData = firmwareData;

        this.mainHandler = new Handler(this.context.getMainLooper());

        this.updater = new MojoFwUpdater();
        this.transport = new DspUpdater(this.context);
		this.packageDir = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "Server_FW_packages";
		File directory = new File(this.packageDir);
        // mkdir creates only the last folder level; the external files folder itself must already
        // exist.
        if (directory != null && !directory.exists()) {
            directory.mkdir();
        }
    }

    /**
     * The chosen package path, or null, reaches the caller through listener.onError, either
     * directly or later from fwInfoListener or serverDownloadListener. The caller's onCancelled
     * gets true when the server returned updates and false when the server query failed.
     */
    public void checkForUpdate(final String version, final UpdateCallbacks.UpdateCallback listener) {
        this.targetVersion = version;
        this.callback = listener;
        if (this.serverChecker != null) {
            // The monitor's current listener is saved and fwInfoListener is installed, so the
            // server result reaches this object; both fwInfoListener callbacks restore the saved
            // listener afterwards.
            ManifestUpdater monitor = (ManifestUpdater) this.serverChecker;
			savedListener = monitor.listener;
            if (fwInfoListener != null) {
                monitor.listener = fwInfoListener;
            }
            ((ManifestUpdater) this.serverChecker).start(((ServiceFactory) serverInfo).request);
        } else {
            // Without a server checker, only the bundled asset package is considered.
            listener.onError(resolveFwPackage(version));
        }
    }

	/**
	 * Receives the server's package list while checkForUpdate has it installed on the monitor;
	 * every path ends by restoring savedListener.
	 */
	public TestModeState.UpdateResult fwInfoListener = new TestModeState.UpdateResult() {
		// Server query failed: the package is chosen locally, first from the download folder and
		// then from the assets.
		@Override
		public void onError(ResultCode errorInfo) {
			Log.i("MotivFwUpdater","getFwInfoListener::onGetFwInfoError(): error = " + errorInfo);
			callback.onCancelled(false);
			String packagePath = findLocalPackage(targetVersion);
	        callback.onError(packagePath);
			ManifestUpdater monitor = (ManifestUpdater) serverChecker;
			if (savedListener != null) {
				monitor.listener = savedListener;
			}
		}

		// Picks the newest manifest entry for this device model. It then uses an
		// already-downloaded file, starts a download, or falls back to the bundled asset. If no
		// entry has a url, nothing is reported to the callback.
		@Override
		public void onUpdates(List<TestModeState.PackageUpdate> packages) {
			if (serverChecker != null) {
				callback.onCancelled(true);
				String productName = getDeviceModel();
				UpdateMonitor.ManifestCache manifestData = ((UpdateMonitor) ((ManifestUpdater) serverChecker).monitor).cache;
				TestModeState.PackageUpdate packageUpdate = null;
				if (manifestData != null) {
					List<TestModeState.PackageUpdate> packageList;
					// Only the list reference is read under the lock; the loop below iterates it
					// outside the lock.
					synchronized (manifestData) {
						packageList = manifestData.entries;
					}
					for (TestModeState.PackageUpdate update : packageList) {
						// The model name is matched case-insensitively, and the first match seeds
						// the comparison.
						if (!update.name.equalsIgnoreCase(productName)) continue;
						if (packageUpdate == null) {
							packageUpdate = update;
							continue;
						}
						String updateVersion = update.version;
						String existingVersion = packageUpdate.version;
	
						// Versions need at least three dot-separated integers; a missing fourth
						// part counts as 0. A part that is missing or not numeric throws.
						String[] updateParts = updateVersion.split("\\.");
						int b1Update = Integer.parseInt(updateParts[0]);
						int minorUpdate = Integer.parseInt(updateParts[1]);
						int majorUpdate = Integer.parseInt(updateParts[2]);
						int b4Update = updateParts.length == 4 ? Integer.parseInt(updateParts[3]) : 0;
	
						String[] existingParts = existingVersion.split("\\.");
						int b1Existing = Integer.parseInt(existingParts[0]);
						int minorExisting = Integer.parseInt(existingParts[1]);
						int majorExisting = Integer.parseInt(existingParts[2]);
						int b4Existing = existingParts.length == 4 ? Integer.parseInt(existingParts[3]) : 0;
	
						boolean isNewer = (b1Update > b1Existing || (b1Update == b1Existing && 
										 (minorUpdate > minorExisting || (minorUpdate == minorExisting && 
										  (majorUpdate > majorExisting || (majorUpdate == majorExisting && b4Update > b4Existing))))));
						if (isNewer) {
							packageUpdate = update;
						}
					}
				} else {
					Log.w("AsyncManifestMonitor", "Manifest Data Not Initialized");
				}
	
				// packageUpdate stays null when no entry matched, or when the manifest cache was
				// not initialized.
				String url = packageUpdate != null ? packageUpdate.url : null;
				if (url != null) {
					// The local file name is the part of the url after its last '/', so a file
					// that was already downloaded is found under the same name.
					String fileName = url.substring(url.lastIndexOf('/') + 1);
					String filePath = packageDir + File.separator + fileName;
					File updateFile = new File(filePath);
					if (updateFile.exists()) {
						String packagePath = findLocalPackage(targetVersion);
						callback.onError(packagePath);
					} else {
						String newVersion = packageUpdate.version;
						String assetPath = findAssetPackage();
						FirmwareVersion assetInfo = readPackageInfo(assetPath);
						String assetVersion = assetInfo.version;
	
						// A download starts only if the server version is strictly newer than both
						// the bundled asset and the requested version; otherwise the asset path
						// (or null) is reported.
						int cmp1 = FirmwareVersion.parseVersion(newVersion) > FirmwareVersion.parseVersion(assetVersion) ? 1 : 0;
						int cmp2 = FirmwareVersion.parseVersion(newVersion) > FirmwareVersion.parseVersion(targetVersion) ? 1 : 0;
	
						if (cmp1 != 0 && cmp2 != 0) {
							if (serverInfo != null) {
								DownloadSetup setup = new DownloadSetup(context, new FileDownloaderImpl());
								TestModeState.UpdateRequest serverRequest = ((ServiceFactory) serverInfo).request;
								String serverUrl = serverRequest.url;
								// Everything up to and including the last '/' of the manifest
								// request URL is prefixed to the entry's url, so entry urls are
								// relative to the manifest's folder.
								String baseUrl = serverUrl.substring(0, serverUrl.lastIndexOf('/') + 1);
								String fullUrl = baseUrl + url;
								DownloadRequest request = setup.request = new DownloadRequest(fullUrl, serverRequest.userName, serverRequest.password);
								setup.destinationDir = packageDir;
								setup.filePath = setup.getFilePath(request);
								setup.listener = serverDownloadListener;
								((FileDownloaderImpl) setup.downloader).listener = setup.downloadCallback;
								// The download runs on its own thread; serverDownloadListener
								// reports the outcome through callback.
								if (setup.request.url.length() > 0) {
									DownloadRequest pending = setup.request;
									if (setup.downloader != null && pending != null) {
										setup.filePath = setup.getFilePath(pending);
										File downloadFile = new File(setup.filePath);
										FileDownloaderImpl downloader = (FileDownloaderImpl) setup.downloader;
										try {
											new Thread(new DownloadTask(downloader, pending.url, pending.userName, pending.password, downloadFile)).start();
										} catch (Throwable e) {
											Log.e("FileDownloaderImpl", "Starting Async Check Failed: " + e.getMessage());
										}
									}
								}
							} else {
								String pp = findLocalPackage(targetVersion);
								callback.onError(pp);
							}
						} else {
							String packagePath = resolveFwPackage(targetVersion);
							callback.onError(packagePath);
						}
					}
				} else {
					Log.i("MotivFwUpdater","getFwInfoListener::onGetFwInfoDone(): Can not find server update file info");
				}
				// Restores the monitor's previous listener after a result was handled.
				ManifestUpdater monitor = (ManifestUpdater) serverChecker;
				if (savedListener != null) {
					monitor.listener = savedListener;
				}
			} else {
				Log.i("MotivFwUpdater","getFwInfoListener::onGetFwInfoDone(): fwServerChecker is NULL");
			}
		}
	
		@Override
		public void onStart() {
		}
	};

	/**
	 * When a server download ends, whether it failed or finished, the package is picked again from
	 * local files, so a newly saved file is found by its name pattern.
	 */
	public DownloadListener serverDownloadListener = new DownloadListener() {
		public void onError(ErrorCode errorCode, int httpStatusCode, String message) {
			callback.onFinished(false);
			Log.i("MotivFwUpdater"," fwServerDownloaderListener::onError():  errorCode = " + errorCode);
			String packagePath = findLocalPackage(targetVersion);
            callback.onError(packagePath);
		}

		public void onDone() {
			callback.onError(findLocalPackage(targetVersion));
		}
	};

    /**
     * Permission listener with no overrides; RetryState installs it for the upload phase.
     */
    public UsbDeviceMonitor.PermissionListener emptyListener = new UsbDeviceMonitor.PermissionListener() { };
	
	/**
	 * Returns null when the version parses to 0. A version containing "*" takes the first matching
	 * downloaded file as is. Otherwise the downloaded file is used only if its version is strictly
	 * newer, and in every other case the bundled asset is checked by resolveFwPackage.
	 */
	public String findLocalPackage(String version) {
        String packagePath = null;
		long versionNum = FirmwareVersion.parseVersion(version);
		if (versionNum == 0)
			return null;
		
		String productName = this.getDeviceModel();
		
		// 1. try to find server update package 
		String serverFile = null;
		try {
			ArrayList<String> pFiles = new ArrayList<String>();
            if (packageDir != null) {
                File directory = new File(packageDir);
                File[] files = directory.listFiles();
                if (files != null && files.length > 0) {
                    // Only the first file whose name fully matches fileNamePattern is considered;
                    // the order comes from listFiles.
                    Pattern pattern = Pattern.compile(fileNamePattern);
                    for (File fileItem : files) {
                        String fileName = fileItem.getName();
                        if (pattern.matcher(fileName).matches()) {
                            serverFile = packageDir + File.separator + fileName;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
		}

        // A downloaded file whose version cannot be parsed is passed over for the asset lookup.
        if (serverFile != null) {
            if (version.contains("*")) {
                packagePath = serverFile;
            } else {
                FirmwareVersion packageInfo = FirmwareParser.parse(serverFile, fileNamePattern);
                if (packageInfo != null) {
                    String packageVersion = packageInfo.version;
                    long pVersion = FirmwareVersion.parseVersion(packageVersion);
                    if ((pVersion > FirmwareVersion.parseVersion(version))) {
                        packagePath = serverFile;
                    } else {
                        packagePath = resolveFwPackage(version);
                    }
                } else {
                    packagePath = resolveFwPackage(version);
                }
            }
        } else {
            packagePath = resolveFwPackage(version);
        }

		return packagePath;
	}

    /**
     * Bundled-asset counterpart of findLocalPackage: a "*" version takes the asset
     * unconditionally; otherwise the asset is returned only if its version is strictly greater
     * than the requested one, and null means no newer package.
     */
    public final String resolveFwPackage(String version) {
        String packagePath = null;
        
        long versionNum = FirmwareVersion.parseVersion(version);
        if (versionNum == 0)
            return null;
        
        String assetFile = findAssetPackage();
        if (version.contains("*")) {
            packagePath = assetFile;
        } else {
			FirmwareVersion assetInfo = readPackageInfo(findAssetPackage());
			String assetVersion = assetInfo.version;
			// Example: asset "1.2.4" against requested "1.2.3" gives the asset path; an equal
			// version gives null.
			if (FirmwareVersion.parseVersion(assetVersion) > FirmwareVersion.parseVersion(version)) {
				packagePath = findAssetPackage();
			} else {
				packagePath = null;
			}
        }

        return packagePath;
    }

    /**
     * Needs at least 1024 free bytes. It extracts the package and picks a manifest parser by
     * vendor and product id, then stores the firmware, DSP and boot versions. It sets up progress
     * scaling and hands control to the current state's onReady.
     */
    public void startUpdate(UsbDevice device, String packagePath, String targetVersion) {
        long availableStorage = StorageInfo.availableBytes();
        if (StorageInfo.availableBytes() < 1024) {
            Log.i("MotivFwUpdater","start(): Not enough file storage available to start fw update.  availableStorage = " + availableStorage);
            state.onError2(UpdateError.ERROR_MIN_FILE_SPACE_NOT_AVAILABLE);
            return;
        }

        this.usbDevice = device;
        this.productName = device.getProductName();
        this.targetVersion = targetVersion;
        
        try {
        	// Extraction failure is reported through reportFailure alone, without going through
        	// state.onError2.
        	this.extractedDir = extractPackage(packagePath);
        } catch(IOException e) {
        	e.printStackTrace();
        	reportFailure();
        	return;
        }
        
        try {
			int vid = device.getVendorId();
			int pid = device.getProductId();

			ManifestParser parser = null;
			// Devices that match neither parser raise an AssertionError, which the catch below
			// reports as an extraction error.
			if (CollectionChecks.isMv88Device(vid, pid)) {
				parser = new Mv88ManifestParser();
			} else if (CollectionChecks.isMv7Device(vid, pid)) {
				parser = new Mv7ManifestParser();
			}
			if (parser == null) {
				throw new AssertionError();
			}

			parser.loadManifest(this.extractedDir);
			
	        this.fwVersion = FirmwareVersion.normalize(parser.fullVersion);
	        fwVersion = fwVersion.substring(0, fwVersion.lastIndexOf("."));
	        this.dspVersion = FirmwareVersion.normalize(parser.typeAVersion);
	        this.bootVersion = FirmwareVersion.normalize(parser.typeDVersion);
	        
	        // Without a DSP update the bar is split in halves: the DSP phase covers 0–50 and the
	        // upload covers 50–100.
	        this.progressBase = 50;
	        this.progressScale = 2;
	
	        this.dspUpdateNeeded = needsDspUpdate(targetVersion, fwVersion);
	        if (dspUpdateNeeded) {
	            // with a DSP update the progress is split into thirds
	            this.progressBase = 33;
	            this.progressScale = 3;
	        }
	
	        // Must come after the versions and the flag are set, because StartState.onReady
	        // chooses the next state from dspUpdateNeeded.
	        state.onReady();

	        AnalyticsManager.tracker.logStart(productName, fwVersion);
        } catch (IOException e) {
			e.printStackTrace();
			state.onError2(UpdateError.ERROR_EXTRACTING_FW_IMAGE);	
		} catch (AssertionError e) {
            e.printStackTrace();
            state.onError2(UpdateError.ERROR_EXTRACTING_FW_IMAGE);    
        }
    }

	/**
	 * A null argument stores null but keeps any checker that already exists.
	 */
	public void setServerInfo(DeviceSession serverInfo) {
		this.serverInfo = serverInfo;

		// Create UpdateChecker
		if (serverInfo != null) {
			this.serverChecker = ((ServiceFactory)serverInfo).getInstance(context);
		}
    }
	
	/**
	 * Parses with fileNamePattern; callers read .version directly from the result.
	 */
	public FirmwareVersion readPackageInfo(String packagePath) {
		FirmwareVersion packageInfo = FirmwareParser.parse(packagePath, fileNamePattern);
		return packageInfo;
	}

	public String readPackageVersion(String packagePath) {
		FirmwareVersion packageInfo = FirmwareParser.parse(packagePath, fileNamePattern);
		String packageVersion = packageInfo.version;
		return packageVersion;
    }
	
	/**
	 * Returns "fw/<name>" for the first asset in "fw" that fully matches fileNamePattern, or null
	 * when none matches or listing fails.
	 */
	public final String findAssetPackage() {
        String result = null;
        try {
            AssetManager assetManager = context.getAssets();
            String assetDirName = "fw";
            String[] files = assetManager.list(assetDirName);
            if (files != null && files.length > 0) {
                Pattern pattern = Pattern.compile(fileNamePattern);
                for (String fileName : files) {
                    if (pattern.matcher(fileName).matches()) {
                        result = fileName;
                        break;
                    }
                }
            }

            if (result != null) {
                result = assetDirName + File.separator + result;
            } else {
                throw new IOException("FW package not found!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unpacks into "<cache>/fw" after emptying it. A null path and any other exception both come
     * back as IOException, which startUpdate reports as a failure.
     */
    public final String extractPackage(String packagePath) throws IOException {
    	String destDir = null;
        try {
            if (packagePath == null) {
                String errorMsg = "No FW package found.";
                throw new IOException(errorMsg);
            }
            destDir = context.getCacheDir().getAbsolutePath() + File.separator + "fw";
            // Clearing first stops files from an earlier package from mixing with the new one.
            clearDirectory(new File(destDir));
            new PackageExtractor(context, 3).extract(packagePath, destDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new IOException(e.getMessage());
        }
		return destDir;
    }

    /**
     * Creates the folder if it is missing; otherwise deletes each direct child with File.delete,
     * which leaves a subfolder in place if it still has contents.
     */
    public final void clearDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            String children[] = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir + File.separator + children[i]).delete();
            }
        }
    }

    /**
     * Logs a "Fail" result, then calls the UI observer on the main thread, if one is set.
     */
    public final void reportFailure() {
        AnalyticsManager.tracker.logResult("Fail", productName, targetVersion, fwVersion);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onFailure();
                }
            }
        });
    }

    /**
     * Logs the error and posts the failure task on the main thread; callers usually follow it with
     * reportFailure.
     */
    public static void reportError(FirmwareUpdater fw, UpdateError errorId) {
        Log.e("MotivFwUpdater", "Error while updating firmware: " + errorId.getLogMsg());
        fw.mainHandler.post(new UpdateFailedTask(fw, errorId));
    }
    
    public static void reportProgress(FirmwareUpdater self, int progress) {
        self.mainHandler.post(new UpdateProgressTask(self, progress));
    }

    /**
     * Logs a "Pass" result, then posts a task on the main thread.
     */
    public static void reportSuccess(FirmwareUpdater self) {
    	AnalyticsManager.tracker.logResult("Pass", self.productName, self.targetVersion, self.fwVersion);
        self.mainHandler.post(new CancelUpdateTask(self));
    }

    /**
     * Runs onExit of the old state before onEnter of the new one; since the new state's onEnter
     * may call setState again, states can chain within a single call.
     */
    public static void setState(FirmwareUpdater self, UpdateState state) {
        self.state.onExit();
        self.state = state;
        self.state.onEnter();
    }

    /**
     * Base state with no-op hooks; subclasses override only the events they handle.
     */
    public class UpdateState {
        public void onReady() { }
        public void onProgress(int progress) { }
        public void onDone() { }
        public void onDisconnect() { }
        public void onCancel() { }
        public void onIdle() { }
        public void onEnter() { }
        public void onExit() { }

        /**
         * Default error path: shows the dialog, reports the error and the failure, then moves to
         * DoneState.
         */
        public void onError2(UpdateError errorId) {
            mainHandler.post(new ShowProgressDialogTask(FirmwareUpdater.this));
            reportError(FirmwareUpdater.this, errorId);
            reportFailure();
            setState(FirmwareUpdater.this, new DoneState());
        }

        public void onStart() { }
    }

    /**
     * Initial state; it leaves on onReady, which startUpdate calls once preparation succeeds.
     */
    public class StartState extends UpdateState {
        @Override
        public void onReady() {
            mainHandler.post(new ShowProgressDialogTask(FirmwareUpdater.this));

            // With a DSP update the firmware is uploaded first in RetryState, then the device is
            // reconnected and the DSP commands run; without one, the DSP commands run first.
            if (dspUpdateNeeded) {
                setState(FirmwareUpdater.this, new RetryState());
            } else {
                setState(FirmwareUpdater.this, new DspState());
            }
        }
    }

    /**
     * Sends the manifest command list through the DSP transport, and CommandListener feeds the
     * result back. Finishing leads to UploadState, while a disconnect or error cancels the
     * transport and ends in DoneState.
     */
    public class DspState extends UpdateState {
        @Override
        public void onProgress(int progress) {
            // Example with a DSP update (33/3): transport progress 60 gives 33 + 20 = 53. Without
            // one (scale 2): 60 gives 30.
            if (dspUpdateNeeded) {
                progress = progressBase + progress / progressScale;
            } else {
                progress = progress / progressScale;
            }

            reportProgress(FirmwareUpdater.this, progress);
        }

        @Override
        public void onDisconnect() {
            ((DspUpdater) transport).cancel();
            reportError(FirmwareUpdater.this, UpdateError.ERROR_DEVICE_DISCONNECTED);
            reportFailure();
            setState(FirmwareUpdater.this, new DoneState());
        }

        @Override
        public void onDone() {
            ((DspUpdater) transport).cancel();
            setState(FirmwareUpdater.this, new UploadState());
        }

        /**
         * Base handling runs first, moving the state to DoneState; the transport is cancelled
         * afterwards.
         */
        @Override
        public void onError2(UpdateError errorId) {
            super.onError2(errorId);
            ((DspUpdater) transport).cancel();
        }

        @Override
        public void onEnter() {
            try {
                DspUpdater dspUpdater = (DspUpdater) transport;
                dspUpdater.transport.open(dspUpdater.usbManager, usbDevice);
                dspUpdater.transport.listener = dspUpdater;
                dspUpdater.listener = new CommandListener();

                // The command list is two fixed preamble commands, then every line of the manifest
                // file in order, then one version command made from the subclass template with
                // firmware, DSP and boot versions.
                List<String> commands = new ArrayList<String>();
                commands.add("su sup");
                commands.add("lock off");

                String manifestPath = extractedDir + File.separator + getManifestName();
                FileReader fr = new FileReader(manifestPath);
                List<String> lines;
                try (BufferedReader br = new BufferedReader(fr)) {
                    lines = new ArrayList<String>();
                    String line = br.readLine();
                    while (line != null) {
                        lines.add(line);
                        line = br.readLine();
                    }
                }
                commands.addAll(lines);
                commands.add(String.format(getCommandTemplate(), fwVersion, dspVersion, bootVersion));

                String[] cmdArray = commands.toArray(new String[0]);
                (dspUpdater.updateThread = dspUpdater.new CommandSender(cmdArray)).start();
            } catch (IOException e) {
                e.printStackTrace();
                onError2(UpdateError.ERROR_UPDATE_DSP);
            }
        }
    }

    /**
     * Uploads the firmware image. Byte counts are turned into overall progress, and a failure
     * above 98% counts as success.
     */
    public class UploadState extends UpdateState {
        public int progress;
        /**
         * Placeholder total; onEnter replaces it with 60% of the firmware file length.
         */
        public long totalBytes = 100000;

        @Override
        public void onProgress(int progress) {
            // Example: with a 1,000,000-byte file, totalBytes is 600,000. Then 300,000 bytes gives
            // 50, divided by scale 3 gives 16, plus base 66 gives 82.
            progress = (int) (progress * 100 / totalBytes);
            progress /= progressScale;
            int base = progressBase;
            // After a DSP phase the base doubles from 33 to 66, so the upload fills the last
            // third.
            if (dspUpdateNeeded) {
                base *= 2;
            }

            reportProgress(FirmwareUpdater.this, progress + base);
            this.progress = progress + base;
        }

        @Override
        public void onDisconnect() {
            failWith(UpdateError.ERROR_DEVICE_DISCONNECTED);
        }

        @Override
        public void onError2(UpdateError errorId) {
        	failWith(errorId);
        }

        @Override
        public void onDone() {
            mainHandler.post(new UpdateCompleteTask(FirmwareUpdater.this));
            reportSuccess(FirmwareUpdater.this);
            setState(FirmwareUpdater.this, new DoneState());
        }

        /**
         * Releases the upload helper's USB references and closes its transport on every exit from
         * this state.
         */
        @Override
        public void onExit() {
            MojoFwUpdater mojoUpdater = (MojoFwUpdater) updater;
            mojoUpdater.usbManager = null;
            mojoUpdater.usbDevice = null;
            mojoUpdater.transport.close2();
        }

        /**
         * Accepts only vendor id 5357 with product id 4113 or 4114; other devices fail with
         * ERROR_UPDATE_FIRMWARE.
         */
        @Override
        public void onEnter() {
            try {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                String fwPath = extractedDir + "/" + getFirmwareName();

                File file = new File(fwPath);
                totalBytes = file.length() * 6L / 10L;

                MojoFwUpdater mojoUpdater = (MojoFwUpdater) updater;
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                if (vendorId != 5357 || productId != 4113 && productId != 4114) {
                    throw new DspUpdateException("USB device not a Motiv microphone", 257);
                }
                mojoUpdater.usbManager = usbManager;
                mojoUpdater.usbDevice = usbDevice;
                ((MojoFwUpdater) updater).callback = new ProgressListener();

                // If the upload with firmwareData throws, it is tried once more with null; a
                // second failure reaches the outer catch.
                try {
                    ((MojoFwUpdater) updater).start(fwPath, firmwareData);
                } catch (DspUpdateException e) {
                    ((MojoFwUpdater) updater).start(fwPath, null);
                }
                // Finishing is triggered directly once start returns without an exception.
                onDone();
            } catch (DspUpdateException e) {
                e.printStackTrace();
                failWith(UpdateError.ERROR_UPDATE_FIRMWARE);
            }
        }
        
        /**
         * Shared failure path for disconnects and errors; it always ends in DoneState.
         */
        public void failWith(UpdateError errorId) {
        	// If the process is already in the last stage, we should consider it as success
        	if (progress > 98) {
    			mainHandler.post(new UpdateCompleteTask(FirmwareUpdater.this));
            	reportSuccess(FirmwareUpdater.this);
        	} else {
            	reportError(FirmwareUpdater.this, errorId);
            	reportFailure();
        	}
            setState(FirmwareUpdater.this, new DoneState());
        }
    }

    /**
     * First pass of a two-pass update: it uploads on a background thread and maps progress to 0–33
     * with scale 3. Finishing, or failing at or above 32, moves to WaitState to wait for the
     * device to reconnect.
     */
    public class RetryState extends UploadState {
        @Override
        public void onProgress(int progress) {
            // Example: 300,000 of 600,000 bytes gives 50, and 50 / 3 = 16, with no base added.
            progress = (int) (progress * 100 / totalBytes);
            progress = progress / progressScale;

            reportProgress(FirmwareUpdater.this, progress);
            this.progress = progress;
        }

        @Override
        public void onDisconnect() {
            failWith(UpdateError.ERROR_DEVICE_DISCONNECTED);
        }

        @Override
        public void onDone() {
            setState(FirmwareUpdater.this, new WaitState());
        }

        /**
         * Installs the empty permission listener before uploading; WaitState.onExit, or a failure,
         * resets it to null.
         */
        @Override
        public void onEnter() {
            MotivApplication app = (MotivApplication) ((Activity) context).getApplication();
            app.settings.permissionListener = emptyListener;

            // the upload runs on a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs UploadState's device check and upload on the new thread, so the
                    // caller's thread is not blocked.
                    RetryState.super.onEnter();
                }
            }).start();
        }
        
        @Override
        public void failWith(UpdateError errorId) {
            // At 32 or more the upload is near the end of its 0–33 range, so a drop is taken to be
            // the device restarting, and the update waits for it instead of failing.
            if (progress >= 32) {
            	// wait for the device to be reconnected
            	setState(FirmwareUpdater.this, new WaitState());
            	return;
            } else {
				// Otherwise, we will consider the process as failed
          		reportError(FirmwareUpdater.this, errorId);
           		reportFailure();
            }
    		((MotivApplication) ((Activity) context).getApplication()).settings.permissionListener = null;
            setState(FirmwareUpdater.this, new DoneState());
        }
    }

    /**
     * Holds the update while the device re-enumerates; onIdle resumes with the DSP commands on the
     * newly connected device.
     */
    public class WaitState extends UpdateState {
        @Override
        public void onEnter() {
            waiting = true;
        }

        /**
         * Takes the device that AudioDeviceManager currently holds, plus a fresh upload helper,
         * because the earlier references point to the disconnected device.
         */
        @Override
        public void onIdle() {
            usbDevice = AudioDeviceManager.INSTANCE.usbDevice;
            updater = new MojoFwUpdater();
            setState(FirmwareUpdater.this, new DspState());
        }

        @Override
        public void onExit() {
            waiting = false;

            MotivApplication app = (MotivApplication) ((Activity) context).getApplication();
            app.settings.permissionListener = null;

            // Waits 3 seconds on the calling thread, after the flag and listener are cleared and
            // before DspState.onEnter runs.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Final state: onEnter posts the dialog setup. Only onStart (return to StartState) and
     * onCancel (dismiss the dialog) do anything here.
     */
    public class DoneState extends UpdateState {
        @Override
        public void onEnter() {
            mainHandler.post(new SetupDialogTask(FirmwareUpdater.this));
        }

        @Override
        public void onExit() { }

        @Override
        public void onStart() {
            mainHandler.post(new DismissDialogTask(FirmwareUpdater.this));

            // go back to start
            setState(FirmwareUpdater.this, new StartState());
        }

        @Override
        public void onCancel() {
            mainHandler.post(new DismissDialogTask(FirmwareUpdater.this));
        }
    }

    /**
     * Routes upload-helper progress and errors to whichever state is current when each event
     * arrives.
     */
    public class ProgressListener implements EditAction.Callback {
        public final FirmwareUpdater owner = FirmwareUpdater.this;
        public void onProgress(int updatedBytes) { state.onProgress(updatedBytes); }
        public void onError(UpdateError errorId) { state.onError2(errorId); }
    }

    /**
     * Routes DSP transport events to the current state; every transport error code is reported as
     * ERROR_UPDATE_DSP.
     */
    public class CommandListener implements DspUpdateCallbacks.Listener {
        public void onDone() {
            state.onDone();
        }

        public void onError(DspUpdateCallbacks.Listener.Code code, String message) {
            state.onError2(UpdateError.ERROR_UPDATE_DSP);
        }

        public void onProgress(int progress) {
            state.onProgress(progress);
        }
    }

    /**
     * A cancel from the progress dialog becomes state.onStart, which only DoneState acts on.
     */
    public class ServerListener implements ProgressDialog2.CancelCallback {
        @Override
        public void onCancel() {
            state.onStart();
        }
    }
	
	/**
	 * Each error pairs a string resource for the user with a log text that reportError writes out.
	 */
	public enum UpdateError {
        ERROR_EXTRACTING_FW_IMAGE(R.string.txt_firmware_update_failed_message, "error extracting FW image"),
        ERROR_UPDATE_DSP(R.string.txt_firmware_update_failed_message, "error updating DSP"),
        ERROR_UPDATE_FIRMWARE(R.string.txt_firmware_update_failed_message, "error updating firmware"),
        ERROR_DEVICE_DISCONNECTED(R.string.txt_firmware_update_failed_message, "Device disconnected"),
        ERROR_MIN_FILE_SPACE_NOT_AVAILABLE(R.string.txt_firmware_update_minimum_file_space_message, "Min file space for fw update not available"),
		ERROR_CAN_NOT_GET_INFO_FROM_SERVER(R.string.txt_firmware_update_minimum_file_space_message, "Can not get update info from server"),
		ERROR_CAN_NOT_DOWNLOAD_FROM_SERVER(R.string.txt_firmware_update_minimum_file_space_message, "Can not download FW package from server");

        private int userMsgId;
        private String logMsg;

        UpdateError(int userMsgId, String logMsg) {
            this.userMsgId = userMsgId;
            this.logMsg = logMsg;
        }

        public String getLogMsg() {
            return this.logMsg;
        }

        public int getUserMsgUd() {
            return this.userMsgId;
        }
    }

}
