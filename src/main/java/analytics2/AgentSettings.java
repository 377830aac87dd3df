package analytics2;

/**
 * The agent's shared settings, one value for each setting slot of the ProviderHub.
 */
public final class AgentSettings {
    public static AgentSettings instance;

    public Object setting1;
    public Object setting2;
    public Object setting3;
    public Object setting4;
    public Object setting5;
    public Object setting6;
    public Object setting7;
    public Object setting8;
    public Object setting9;
    public Object setting10;
    public Object setting11;
    public Object setting12;
    public Object setting13;
    public Object setting14;
    public Object setting15;
}
