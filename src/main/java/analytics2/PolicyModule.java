/*
 * Chained frame module that hands each frame to its list of policies inside an asynchronous task.
 * The list starts with one ReportablePolicy wrapping an empty Reportable. onStart returns the
 * parent's result at once while the policies run later. onEvent forwards the frame only after the
 * policies have run, inside the same task.
 */
package analytics2;

import java.util.ArrayList;
import java.util.List;

public final class PolicyModule extends ChainedModule {
    public List<Policy> modules;
    public Reportable emptyPolicy = new Reportable() {
    };

    public PolicyModule(FrameModule next) {
        super("PolicyModule", next);
        this.modules = new ArrayList<>();
        this.modules.add(new ReportablePolicy(this.emptyPolicy));
    }

    public static void notifyModules(PolicyModule module, Frame frame) {
        for (Policy policy : module.modules) {
            policy.apply(frame);
        }
    }

    @Override
    public final FrameModule.Result onStart(final Frame frame) {
        this.runAsync(new SafeRunnable() {
            @Override
            public final void run() {
                notifyModules(PolicyModule.this, frame);
            }
        });
        return super.onStart(frame);
    }

    @Override
    public final void onEvent(final Frame frame) {
        this.runAsync(new SafeRunnable() {
            @Override
            public final void run() {
                notifyModules(PolicyModule.this, frame);
                PolicyModule.this.forward(frame);
            }
        });
    }
}
