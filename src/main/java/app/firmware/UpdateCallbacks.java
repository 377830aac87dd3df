/*
 * Declares the observer and callback contracts that report failure, finish, cancel and errors
 * during a firmware update.
 */
package app.firmware;

public interface UpdateCallbacks
{
	public interface UpdateObserver
	{
		void onFailure();
	}

	public interface UpdateCallback
	{
		void onFinished(boolean cleanup);

		void onCancelled(boolean cleanup);

		void onError(String stuff);

	}

}
