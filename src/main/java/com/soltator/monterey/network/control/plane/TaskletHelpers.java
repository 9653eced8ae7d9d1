/*
 * Factory methods that wrap state transitions and node-to-node message sends as Tasklets.Tasklet
 * objects, each of which reports its outcome through the Callback handed to doRun. The transition
 * wrapper submits the transition to a TransitionManager and follows it through any superseding
 * recovery transitions until a final outcome. The message wrappers delegate to SimpleNodeComms,
 * either passing errors on, turning them into success, or blocking the running thread until a
 * response arrives and then handing that response to a ResponseHandler.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.executors.Tasklets;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskletHelpers {

    private static final Logger LOG = Loggers.getLogger(TaskletHelpers.class);

    public static CompoundTransition toCompoundTransition(Tasklets.Tasklet tasklet) {
        return new CompoundTransition(tasklet);
    }
    
    /**
     * The returned tasklet completes its callback only when the transition succeeds or fails
     * unrecoverably, possibly after being superseded one or more times.
     */
    public static Tasklets.Tasklet newTransition(final TransitionManager transitionManager, final Transition t) {
        return new Tasklets.Tasklet() {
            @Override
            public void doRun(final Callback callback) {
                // The listener is attached before executeTransition so that it is already in place
                // when the transition starts to run.
                t.addTransitionListener(new Transition.TransitionListener() {
                    @Override public void onSuccess(Transition t) {
                        callback.onSuccess();
                    }
                    @Override public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Transition superseded; registering callback with superseding transition: t="+t.getDescriptor()+"; recovery="+recoveryTransition+"; callback="+callback+"; description"+description);
                        }
                        // Re-attaching this same listener to the recovery transition carries the
                        // original callback along the chain, so if t is superseded by r1 and r1 by
                        // r2, r2's success or unrecoverable failure completes the callback.
                        recoveryTransition.addTransitionListener(this);
                    }
                    @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
                        callback.onFailure(e);
                    }
                    // Recoverable failures and begin events leave the callback pending; only a
                    // later success or unrecoverable failure, here or on a superseding transition,
                    // completes it.
                    @Override public void onFailure(Transition t, Throwable e) {}
                    @Override public void onBegin(Transition t) {}
                });
                transitionManager.executeTransition(t);
            }
            @Override
            public String toString() {
                return t.getDescriptor().toString();
            }
        };
    }
    
    /**
     * The tasklet's callback goes straight to comms, so receipt success or failure completes it,
     * and any exception thrown by the send escapes doRun.
     */
    public static Tasklets.Tasklet sendMessageWithReceipt(final SimpleNodeComms comms, final Message msg, final NodeId destination, final String description) {
        return new Tasklets.Tasklet() {
            @Override
            public void doRun(Callback callback) {
                comms.sendMessageWithReceipt(msg, destination, description, callback);
            }
            @Override
            public String toString() {
                return "send to "+destination+":"+description;
            }
        };
    }
    
    public static Tasklets.Tasklet sendMessageWithReceiptIgnoringErrors(final SimpleNodeComms comms, final Message msg, final NodeId destination, final String description) {
        return new Tasklets.Tasklet() {
            @Override
            public void doRun(final Callback callback) {
                // Wraps the caller's callback so that a failed send is logged at INFO and then
                // reported as success.
                final Callback alwaysSucceedingCallback = new Callback() {
                    @Override
                    public void onFailure(Throwable error) {
                        LOG.log(Level.INFO, "Ignoring error sending message: destination="+destination+"; description="+description+"; msg="+msg, error);
                        callback.onSuccess();
                    }
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                };
                // A CommsException thrown synchronously by the send goes through the same wrapper,
                // so it is logged and converted to success just like an asynchronous failure.
                try {
                    comms.sendMessageWithReceipt(msg, destination, description, alwaysSucceedingCallback);
                } catch (CommsException e) {
                    alwaysSucceedingCallback.onFailure(e);
                }
            }
            @Override
            public String toString() {
                return "send to "+destination+":"+description;
            }
        };
    }
    
    public static Tasklets.Tasklet sendMessageWithReceiptAndResponse(
            final SimpleNodeComms comms, 
            final Message msg, 
            final NodeId destination, 
            final Filter<Message> responseFilter, 
            final ResponseHandler responseHandler, 
            final String description) {
        // A timeout of 0 means the tasklet waits without limit for the response.
        return sendMessageWithReceiptAndResponse(comms, msg, destination, responseFilter, responseHandler, description, 0);
    }
    
    /**
     * Unlike the other tasklets, doRun blocks the thread running it until the response arrives or
     * the timeout expires, and the outcome is then decided by responseHandler rather than by the
     * receipt.
     */
    public static Tasklets.Tasklet sendMessageWithReceiptAndResponse(
            final SimpleNodeComms comms, 
            final Message msg, 
            final NodeId destination, 
            final Filter<Message> responseFilter, 
            final ResponseHandler responseHandler, 
            final String description,
            final int timeout) {
        final String fullDescription = "send/receive to "+destination+":"+description;
        return new Tasklets.Tasklet() {
            @Override
            public void doRun(final Callback callback) {
                Callbacks.BlockingWithResult<Message> callbackWithResp = new Callbacks.BlockingWithResult<Message>(fullDescription);
                comms.sendMessageExpectingReceiptAndResponse(msg, destination, description, responseFilter, callbackWithResp);
                try {
                    // A timeout of 0 becomes Long.MAX_VALUE, so the wait is effectively unbounded;
                    // any other value, such as 5000, is passed through unchanged.
                    Message response = callbackWithResp.waitForSuccess((timeout == 0 ? Long.MAX_VALUE : timeout));
                    // The handler receives the tasklet's callback and is responsible for
                    // completing it.
                    responseHandler.onMessage(response, callback);
                } catch (RuntimeInterruptedException e) {
                    // Interruption is propagated rather than reported through the callback; a
                    // checked InterruptedException is wrapped so that it can leave doRun, while
                    // every other exception, including a timed-out wait, fails the callback.
                    throw e;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        throw new RuntimeInterruptedException((InterruptedException) e);
                    }
                    callback.onFailure(e);
                }
            }
            @Override
            public String toString() {
                return fullDescription;
            }
        };
    }

    /**
     * Handles the matched response message; implementations must call onSuccess or onFailure on
     * the given callback to finish the tasklet.
     */
    public interface ResponseHandler {
        void onMessage(Message msg, Callback callback);
    }
}
