package app.api;

import java.util.List;

/**
 * The update checker that a DeviceSession hands out (ManifestUpdater), with the server request,
 * the listener for a check's results and the packages a manifest lists.
 */
public interface TestModeState {

    /**
     * The manifest's address and the credentials for it.
     */
    class UpdateRequest {
        public final String url;
        public final String userName;
        public final String password;

        public UpdateRequest(String url, String userName, String password) {
            this.url = url;
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Told when a manifest check starts, what it found, or that it failed.
     */
    interface UpdateResult {
        enum ResultCode {
            eCONNECTION_FAILED
        }

        void onStart();

        void onUpdates(List<PackageUpdate> packages);

        void onError(ResultCode code);
    }

    /**
     * One PackageUpdate entry of the manifest; url is the package file, relative to the manifest.
     */
    class PackageUpdate {
        public final String name;
        public final String description;
        public final String version;
        public final String releaseDate;
        public final String url;

        public PackageUpdate(String name, String description, String version, String releaseDate, String url) {
            this.name = name;
            this.description = description;
            this.version = version;
            this.releaseDate = releaseDate;
            this.url = url;
        }
    }
}
