/*
 * Checked update exception; only the message is kept, the int error is dropped.
 */
package app.dsp;

public class DspUpdateException extends Exception
{
    public DspUpdateException(String message, int error) {
        super(message);
    }
}
