/*
 * A DataSender set up with the streaming channel name and its sender identifier.
 */
package analytics2;

public final class StreamingFramesSender extends DataSender {
    public StreamingFramesSender() {
        super("Streaming", "FlurryStreamingWithFramesDataSender");
    }
}
