/*
 * Tests the completion rules of Task and TaskCompletionSource. Listeners run on a direct executor,
 * so each callback happens inside the completing call and the three recording lists can be checked
 * right after it. One test shows that the first result wins and reaches each listener once. The
 * other shows that a failure reaches only failure and completion listeners and that getResult then
 * throws.
 */
package app.tasks;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class TaskTest {
    private final Executor direct = new DirectExecutor();
    private final List<Object> results = new ArrayList<>();
    private final List<Task> completed = new ArrayList<>();
    private final List<Exception> failures = new ArrayList<>();

    private void listen(Task task) {
        // The second test shows that the OnSuccessListener form also receives the task after a
        // failure, while the ResultListener form receives nothing.
        task.listeners.add(new SuccessForwardingListener(direct, (ResultListener) results::add));
        task.listeners.add(new SuccessForwardingListener(direct, (OnSuccessListener) completed::add));
        task.listeners.add(new FailureForwardingListener(direct, failures::add));
    }

    @Test
    public void firstResultWinsAndReachesEachListenerOnce() {
        TaskCompletionSource source = new TaskCompletionSource();
        listen(source.task);
        assertTrue(source.setResult("done"));
        // After the first result, further setResult and setException calls on the source return
        // false; calling setResult on a failed Task directly throws IllegalStateException instead.
        assertFalse(source.setResult("again"));
        assertFalse(source.setException(new Exception()));
        assertEquals(List.of("done"), results);
        assertEquals(List.of(source.task), completed);
        assertTrue(failures.isEmpty());
        assertEquals("done", source.task.getResult());
        // A listener added after completion fires only through notifyIfComplete.
        source.task.listeners.add(new SuccessForwardingListener(direct, (ResultListener) results::add));
        // The earlier ResultListener is not called again, because results grows by one entry only.
        source.task.notifyIfComplete();
        assertEquals(List.of("done", "done"), results);
    }

    @Test
    public void failureReachesFailureAndCompletionListenersOnly() {
        Task task = new Task();
        assertThrows(IllegalStateException.class, task::getResult);
        listen(task);
        Exception error = new Exception("no service");
        task.setException(error);
        assertTrue(results.isEmpty());
        assertEquals(List.of(task), completed);
        assertEquals(List.of(error), failures);
        assertFalse(task.isSuccessful());
        ExecutionFailureException thrown = assertThrows(ExecutionFailureException.class, task::getResult);
        // The original exception is wrapped, not rethrown, and the wrapper carries status code
        // -100.
        assertEquals(-100, thrown.getStatusCode());
        assertSame(error, thrown.getCause());
        assertThrows(IllegalStateException.class, () -> task.setResult("late"));
    }
}
