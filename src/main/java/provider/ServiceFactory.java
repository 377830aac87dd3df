/*
 * Lazily builds one TestModeState that all ServiceFactory instances share through a static field.
 * The first getInstance call wires a DownloadStorage, a manifest XML parser and a file downloader
 * into an UpdateMonitor, and wraps it with the same storage in a ManifestUpdater. Later calls
 * return that object and ignore their context.
 */
package provider;

import android.content.Context;

import app.update.ManifestUpdater;
import app.update.ManifestXmlParser;
import app.update.UpdateMonitor;

import app.download.DownloadStorage;
import app.download.FileDownloaderImpl;

import session.DeviceSession;
import app.api.TestModeState;

public class ServiceFactory implements DeviceSession {

  public static DeviceSession instance;
  public static TestModeState sharedManager;
  public TestModeState.UpdateRequest request;

  public TestModeState getInstance(Context context) {
    if (sharedManager == null) {
      DownloadStorage storage = new DownloadStorage(context);
      ManifestXmlParser parser = new ManifestXmlParser();
      FileDownloaderImpl downloader = new FileDownloaderImpl();

      UpdateMonitor monitor = new UpdateMonitor(storage, parser, downloader);
      sharedManager = new ManifestUpdater(monitor, storage);
    }
    return sharedManager;
  }
}
