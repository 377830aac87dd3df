package analytics2;

/**
 * The analytics API key given at setup, and the key in use.
 */
public final class ApiKeyConfig {
    public static ApiKeyConfig instance;

    public String key;
    public String apiKey;

    public static synchronized ApiKeyConfig getInstance() {
        if (instance == null) {
            instance = new ApiKeyConfig();
        }
        return instance;
    }
}
