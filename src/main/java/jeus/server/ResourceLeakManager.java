/*
 * Tracks resources per thread across nested invocations and acts on any left over when an
 * invocation ends. Each thread gets its own InvocationStack from a ThreadLocal, seeded with one
 * level. preInvoke pushes onto that stack, addResource and removeResource hand resources to it,
 * and postInvoke pops a ResourceSet and applies the global leak action to it. Every operation logs
 * and swallows any Throwable, so a failure here never reaches the invoked method.
 */
package jeus.server;

import java.util.concurrent.atomic.AtomicInteger;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;
import jeus.util.trace.ManagedResource;

public class ResourceLeakManager {
    public static String resourceLeakManagerLoggerName = "jeus.service.resourceleak";
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger(resourceLeakManagerLoggerName);
    public static final int NO_ACTION = 0;
    public static final int WARNING = 1;
    public static final int AUTO_CLOSE = 2;
    public static final int NOT_SPECIFIED = 9;
    /**
     * Shared by all threads and meant to hold NO_ACTION, WARNING, AUTO_CLOSE or NOT_SPECIFIED; it
     * starts at 0, which is NO_ACTION, until init or the setter runs. Any int is stored as given.
     */
    private static final AtomicInteger globalAction = new AtomicInteger();
    private static final InvocationStacks stacks = new InvocationStacks();

    /**
     * Does the same as setGlobalActionOnLeak: replaces the action for every thread at once.
     */
    public static void init(int action) {
        globalAction.set(action);
    }

    public static int getGlobalActionOnLeak() {
        return globalAction.get();
    }

    public static void setGlobalActionOnLeak(int action) {
        globalAction.set(action);
    }


    /**
     * Perform necessary actions before a method is invoked.
     */
    public static void preInvoke(boolean stateless) {
        try {
            final InvocationStack myStack = (InvocationStack) stacks.get();
            myStack.push(stateless);

        } catch (Throwable t) {
            logger.log(JeusMessage_Server._105_LEVEL, JeusMessage_Server._105, t);
        }
    }

    /**
     * Add a new resource to the resource set.
     *
     * @param resource the resource to add
     */
    public void addResource(ManagedResource resource) {
        // Though an instance method, this works only on the static per-thread stack, so every
        // instance acts on the same state for the calling thread.
        try {
            final InvocationStack myStack = (InvocationStack) stacks.get();
            myStack.addResource(resource);
        } catch (Throwable t) {
            logger.log(JeusMessage_Server._105_LEVEL, JeusMessage_Server._105, t);
        }
    }

    /**
     * Remove a resource from the resource set.
     *
     * @param resource the resource to remove
     */
    public void removeResource(ManagedResource resource) {
        try {
            final InvocationStack myStack = (InvocationStack) stacks.get();
            myStack.removeResource(resource);
        } catch (Throwable t) {
            logger.log(JeusMessage_Server._105_LEVEL, JeusMessage_Server._105, t);
        }
    }

    /**
     * Perform necessary actions after a method is exited.
     */
    public static void postInvoke() {
        try {
            InvocationStack myStack = (InvocationStack) stacks.get();
            // The pop happens before the empty check, so the level is removed even when nothing
            // leaked. The global action is then read separately for the warn step and the release
            // step.
            ResourceSet set = myStack.pop();

            // is there nothing?
            if (set == null || set.isEmpty())
                return;

            // Warn leaks
            set.warnAllResources(globalAction.get());

            // Release leaks
            set.releaseAll(globalAction.get());

        } catch (Throwable t) {
            logger.log(JeusMessage_Server._105_LEVEL, JeusMessage_Server._105, t);
        }
    }

    /**
     * Get the current invocation stack for this thread.
     */
    public static InvocationStack getCurrentStack() {
        return (InvocationStack) stacks.get();
    }

    /**
     * A raw ThreadLocal, which is why each get() result is cast to InvocationStack.
     */
    public static class InvocationStacks extends ThreadLocal {

        @Override
        public Object initialValue() {
            // The seeded level gives each thread a base to work on, so addResource before any
            // preInvoke still has a stack entry to use.
            InvocationStack stack = new InvocationStack();
            stack.push(false);
            return stack;
        }
    }
}
