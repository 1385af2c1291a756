/*
 * Runs one deployment action for one named target server on a worker thread and records the
 * outcome in a supplied DeploymentResult, counting down a supplied latch when done. The run method
 * logs in as the given subject, resolves the target's ServerDeploymentServiceMBean, either the
 * local instance or a JMX proxy to a remote server, and dispatches on the action string to one
 * private handler. Each handler calls the MBean and writes success, a per-target message keyed by
 * server name, and any exception into the result. For start and stop, a failure that the retry
 * checks accept also starts a background thread that repeats the call every five seconds, up to
 * ten times, after the latch has already been released.
 */
package jeus.deploy;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.internal.ServerDeploymentService;
import jeus.server.service.internal.ServerDeploymentServiceMBean;
import jeus.server.work.Work;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;

/**
 * Work item for one target server and one action, built with everything it needs and run once
 * through run().
 */
public class DeployToServerTask implements Work {
    /**
     * Server that every MBean call and every per-target entry in the result refers to; compared
     * with the current server name to choose a local or remote MBean.
     */
    private final String targetServerName;
    /**
     * Action keyword matched by exact, case-sensitive string comparison in run; a keyword matching
     * none of the branches leaves the result untouched.
     */
    private final String action;
    /**
     * Descriptor passed to the MBean calls; distribute writes the application name and type
     * returned by the server back into it.
     */
    private ApplicationDeploymentDescription deploymentDescriptor;
    /**
     * Identity used to log in on the worker thread and again on each retry thread, since a new
     * thread starts with no login.
     */
    private Subject subject;
    /**
     * Latch counted down exactly once per run, on the login-failure path or in the finally block,
     * so a waiting caller can continue.
     */
    private CountDownLatch deploymentLatch;
    /**
     * Outcome sink written by every handler and by the retry checks, including from retry threads
     * after run has returned.
     */
    private DeploymentResult deploymentResult;

    /**
     * Fixed display name built in the constructor from the target and action, for example
     * DeployToServerTask[server1, action=start].
     */
    private final String taskName;

    /**
     * Resolved lazily on the first run and reused afterwards; null until
     * setServerDeploymentServiceMBean succeeds.
     */
    private ServerDeploymentServiceMBean serverDeploymentServiceMBean;

    private JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");

    public DeployToServerTask(String targetServerName, String action, ApplicationDeploymentDescription deploymentDescriptor, Subject subject, CountDownLatch countDownLatch, DeploymentResult deploymentResult) {
        this.targetServerName = targetServerName;
        this.action = action;
        this.deploymentDescriptor = deploymentDescriptor;
        this.subject = subject;
        this.deploymentLatch = countDownLatch;
        this.deploymentResult = deploymentResult;
        this.taskName = "DeployToServerTask[" + this.targetServerName + ", action=" + this.action + "]";
    }

    /**
     * Returns the name precomputed in the constructor, so repeated calls build no new strings.
     */
    public String getName() {
        return taskName;
    }

    /**
     * Required by the Work contract; this task does nothing here.
     */
    public void release() {

    }

    /**
     * Logs in, resolves the MBean, runs the handler chosen by the action, and always releases the
     * latch once. Handlers catch their own failures, so the outer catch mainly sees
     * login-independent errors such as MBean lookup failures or exceptions from
     * getApplicationList.
     */
    public void run() {
        try {
            // Login happens before the main try because that try's finally would otherwise release
            // the latch a second time on this path.
            SecurityCommonService.loginDefault(subject);
        } catch (Throwable t) {
            t.printStackTrace();
            deploymentResult.setSuccessful(false);
            deploymentResult.setMessage("Login failed.");
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            // This try has no finally, so the latch is released explicitly before returning;
            // skipping it would leave the caller waiting forever.
            deploymentLatch.countDown();
            return;
        }
        try {
            // The lookup is done only once per task instance; if it throws, the outer catch
            // records the failure for this target.
            if (serverDeploymentServiceMBean == null) {
                setServerDeploymentServiceMBean();
            }
            if (action.equals("distribute")) {
                distribute();
            } else if (action.equals("start")) {
                startApplication();
            } else if (action.equals("stop")) {
                stopApplication();
            } else if (action.equals("undistribute")) {
                undistribute();
            } else if (action.equals("undeploy")) {
                undeploy();
            } else if (action.equals("redeploy")) {
                redeploy();
            } else if (action.equals("getApplicationList")) {
                // Appends to the application list already in the result instead of replacing it,
                // so entries from other sources are kept; an exception here goes to the outer
                // catch.
                deploymentResult.getApplicationInformations().addAll(getApplicationList());
                deploymentResult.setSuccessful(true);
            } else if (action.equals("getAvailableModules")) {
                getAvailableModules();
            } else if (action.equals("getNonRunningModules")) {
                getNonRunningModules();
            } else if (action.equals("getRunningModules")) {
                getRunningModules();
            }
        } catch (Throwable t) {
            // Unlike the login failure, this path sets no overall message, only the per-target
            // failure text.
            t.printStackTrace();
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            // The return still runs the finally block, so the latch is counted down here as well.
            return;
        } finally {
            deploymentLatch.countDown();
        }
    }

    /**
     * Chooses the MBean by comparing the current server name with the target: the same name uses
     * the in-process singleton, any other name goes through a JMX connection.
     */
    private void setServerDeploymentServiceMBean() throws Exception {
        String currentServerName = JeusEnvironment.getCurrentServerName();
        if (currentServerName.equals(targetServerName)) {
            serverDeploymentServiceMBean = ServerDeploymentService.getInstance();
        } else {
            // Connection to the target server's MBean server, obtained by server name from the
            // connection manager.
            MBeanServerConnection serverConnection = MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(targetServerName);
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("j2eeType", "JeusService");
            table.put("jeusType", "ServerDeploymentService");
            table.put("JMXManager", targetServerName);
            table.put("J2EEServer", targetServerName);
            table.put("name", targetServerName);
            // Key properties naming the deployment service of the target server; the utility
            // builds a pattern name from them under the JEUS domain, so queryNames can match more
            // than one object.
            ObjectName queryName = JMXUtility.getPatternedObjectName("JEUS", table);
            Set<ObjectName> names = serverConnection.queryNames(queryName, null);
            // Only the first match is used; if the query matches nothing, indexing element zero
            // throws, and run records the failure for this target.
            ObjectName[] objectNames = names.toArray(new ObjectName[names.size()]);
            // Proxy whose calls become JMX invocations on the remote server; the false flag means
            // it is not built as an MXBean-style notification emitter proxy.
            serverDeploymentServiceMBean =
                    MBeanServerInvocationHandler.newProxyInstance(serverConnection, objectNames[0],
                            ServerDeploymentServiceMBean.class, false);
        }
    }


    /**
     * Sends the application to the target and records the server-assigned module ID. An
     * application that already exists counts as success with an informational message; any other
     * error counts as failure.
     */
    private void distribute() {
        if (logger.isLoggable(JeusMessage_Deploy._67_LEVEL))
            logger.log(JeusMessage_Deploy._67_LEVEL, JeusMessage_Deploy._67, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            // The server decides the application name and type, and they are copied into the
            // descriptor so later steps work with the server's values.
            ServerDeploymentResult serverDeploymentResult = serverDeploymentServiceMBean.distribute(deploymentDescriptor);
            TargetModuleID targetModuleID = serverDeploymentResult.getTargetModuleID();
            deploymentDescriptor.setApplicationName(serverDeploymentResult.getApplicationName());
            deploymentDescriptor.setApplicationType(serverDeploymentResult.getApplicationType());
            // When no exception has been recorded in the result yet, success is set directly;
            // otherwise compareAndSetSuccessful is called with true as both the expected and the
            // new value instead of an unconditional set.
            if (deploymentResult.getException().isEmpty()) {
                deploymentResult.setSuccessful(true);
            } else {
                deploymentResult.compareAndSetSuccessful(true, true);
            }
            // Adds the ID to the list rather than replacing it, unlike the module-query handlers
            // that call setTargetModuleIDList.
            deploymentResult.addTargetModuleIDList(targetModuleID);
            if (logger.isLoggable(JeusMessage_Deploy._68_LEVEL))
                logger.log(JeusMessage_Deploy._68_LEVEL, JeusMessage_Deploy._68, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (ApplicationAlreadyExistsException e) {
            // Queries the current state so the log and the per-target message can report what the
            // existing application is doing.
            ApplicationState state = serverDeploymentServiceMBean.getApplicationState(deploymentDescriptor.getApplicationId());
            if (logger.isLoggable(JeusMessage_Deploy._69_LEVEL))
                logger.log(JeusMessage_Deploy._69_LEVEL, JeusMessage_Deploy._69, deploymentDescriptor.getApplicationId(), state, targetServerName, e);
            // An existing application is not treated as an error: the overall result stays
            // successful while the target entry carries the state message.
            deploymentResult.setSuccessful(true);
            deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._334, state));
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Deploy._70_LEVEL))
                logger.log(JeusMessage_Deploy._70_LEVEL, JeusMessage_Deploy._70, deploymentDescriptor.getApplicationId(), targetServerName, t);
            // Any other failure marks the result unsuccessful and stores both the message and the
            // exception under the target name.
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            deploymentResult.setException(targetServerName, t);
        }
    }

    /**
     * Starts the application on the target. On failure, isRetryToStartException both classifies
     * the error and, for non-retryable cases, records a successful outcome, so a retry thread is
     * started only for retryable errors.
     */
    private void startApplication() {
        if (logger.isLoggable(JeusMessage_Deploy._71_LEVEL))
            logger.log(JeusMessage_Deploy._71_LEVEL, JeusMessage_Deploy._71, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            // A successful first attempt sets success; a failure leaves the success flag as it was
            // unless the retry check changes it.
            serverDeploymentServiceMBean.start(deploymentDescriptor);
            deploymentResult.setSuccessful(true);
            if (logger.isLoggable(JeusMessage_Deploy._72_LEVEL))
                logger.log(JeusMessage_Deploy._72_LEVEL, JeusMessage_Deploy._72, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (Throwable t) {
            if (isRetryToStartException(t)) {
                if (logger.isLoggable(JeusMessage_Deploy._73_LEVEL))
                    logger.log(JeusMessage_Deploy._73_LEVEL, JeusMessage_Deploy._73, deploymentDescriptor.getApplicationId(), targetServerName, t);
                // The failure is recorded now, because run releases the latch right after this
                // method returns and the retries finish later.
                deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
                deploymentResult.setException(targetServerName, t);
                //Retry to start application every 5 seconds, up to 10 times
                new Thread() {
                    // Runs after the caller has been released; a later success is only logged, and
                    // the failure entry recorded above stays in the result.
                    public void run() {
                        try {
                            // If login fails the thread exits at once, with no retries and no
                            // logout.
                            SecurityCommonService.loginDefault(subject);
                        } catch (Throwable t) {
                            return;
                        }
                        try {
                            // Each of the ten attempts waits five seconds first, so the last call
                            // is made about 50 seconds after the thread starts, plus the time
                            // taken by earlier calls.
                            for (int i = 0; i < 10; i++) {
                                try {
                                    Thread.sleep(5000);
                                    serverDeploymentServiceMBean.start(deploymentDescriptor);
                                    if (logger.isLoggable(JeusMessage_Deploy._74_LEVEL))
                                        logger.log(JeusMessage_Deploy._74_LEVEL, JeusMessage_Deploy._74, deploymentDescriptor.getApplicationId(), targetServerName);
                                    break;
                                } catch (Exception ex) {
                                    // The retry check runs again, so a non-retryable error can
                                    // write a success entry into the result from this thread; an
                                    // interrupted sleep is also caught here and goes through the
                                    // same check.
                                    if (isRetryToStartException(ex)) {
                                        // A retryable failure is logged only on the tenth attempt;
                                        // earlier ones fall through to the next iteration without
                                        // a log entry.
                                        if (i == 9 && logger.isLoggable(JeusMessage_Deploy._75_LEVEL))
                                            logger.log(JeusMessage_Deploy._75_LEVEL, JeusMessage_Deploy._75, deploymentDescriptor.getApplicationId(), targetServerName, ex);
                                    } else {
                                        // A non-retryable outcome, such as the application already
                                        // being started or the server not running, ends the
                                        // retries early.
                                        break;
                                    }
                                }
                            }
                        } finally {
                            // Logout is only reached after a successful login, because a failed
                            // login returns before this try.
                            SecurityCommonService.logoutWithRuntimeException();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Returns false, after recording a successful outcome with an explanatory per-target message,
     * when the application is already started or the target server is not running. Every other
     * error returns true. The already-started test comes first, so it applies even when the server
     * is down.
     */
    private boolean isRetryToStartException(Throwable t) {
        if (t instanceof ApplicationAlreadyStartedException) {
            // The state is read from the target's MBean, so this query can itself throw; a throw
            // here escapes to the caller's handler.
            ApplicationState state = serverDeploymentServiceMBean.getApplicationState(deploymentDescriptor.getApplicationId());
            if (logger.isLoggable(JeusMessage_Deploy._69_LEVEL))
                logger.log(JeusMessage_Deploy._69_LEVEL, JeusMessage_Deploy._69, deploymentDescriptor.getApplicationId(), state, targetServerName);
            deploymentResult.setSuccessful(true);
            deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._334, state));
            return false;
        } else if (!ManagedServerManager.isRunning(targetServerName)) {
            if (logger.isLoggable(JeusMessage_Deploy._100_LEVEL)) {
                logger.log(JeusMessage_Deploy._100_LEVEL, JeusMessage_Deploy._100, deploymentDescriptor.getApplicationId(), targetServerName, ManagedServerManager.getServerState(targetServerName));
            }
            // A server that is not running is treated as nothing to do rather than a failure, and
            // the message includes the server's current state.
            deploymentResult.setSuccessful(true);
            deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._100, deploymentDescriptor.getApplicationId(), targetServerName, ManagedServerManager.getServerState(targetServerName)));
            return false;
        }
        // Reached for any other error while the server is running; the caller then logs it and
        // starts the retry thread.
        return true;
    }

    /**
     * Mirrors startApplication for stopping: an immediate success is recorded, non-retryable
     * errors are turned into successful outcomes by isRetryToStopException, and other errors start
     * a background thread that repeats stop every five seconds up to ten times.
     */
    private void stopApplication() {
        if (logger.isLoggable(JeusMessage_Deploy._76_LEVEL))
            logger.log(JeusMessage_Deploy._76_LEVEL, JeusMessage_Deploy._76, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            serverDeploymentServiceMBean.stop(deploymentDescriptor);
            deploymentResult.setSuccessful(true);
            if (logger.isLoggable(JeusMessage_Deploy._77_LEVEL))
                logger.log(JeusMessage_Deploy._77_LEVEL, JeusMessage_Deploy._77, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (Throwable t) {
            // Unlike the start check, this check does not test whether the server is running, so
            // an unreachable server yields a retry thread.
            if (isRetryToStopException(t)) {
                if (logger.isLoggable(JeusMessage_Deploy._80_LEVEL))
                    logger.log(JeusMessage_Deploy._80_LEVEL, JeusMessage_Deploy._80, deploymentDescriptor.getApplicationId(), targetServerName, t);
                deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
                deploymentResult.setException(targetServerName, t);
                //Retry to stop application every 5 seconds, up to 10 times
                new Thread() {
                    // Logs in as the same subject on its own thread, retries only while the error
                    // stays retryable, and always logs out after a successful login.
                    public void run() {
                        try {
                            SecurityCommonService.loginDefault(subject);
                        } catch (Throwable t) {
                            return;
                        }
                        try {
                            for (int i = 0; i < 10; i++) {
                                try {
                                    Thread.sleep(5000);
                                    serverDeploymentServiceMBean.stop(deploymentDescriptor);
                                    if (logger.isLoggable(JeusMessage_Deploy._81_LEVEL))
                                        logger.log(JeusMessage_Deploy._81_LEVEL, JeusMessage_Deploy._81, deploymentDescriptor.getApplicationId(), targetServerName);
                                    break;
                                } catch (Exception ex) {
                                    if (isRetryToStopException(ex)) {
                                        // As with start, a retryable failure is logged only on the
                                        // final, tenth attempt.
                                        if (i == 9 && logger.isLoggable(JeusMessage_Deploy._82_LEVEL))
                                            logger.log(JeusMessage_Deploy._82_LEVEL, JeusMessage_Deploy._82, deploymentDescriptor.getApplicationId(), targetServerName, ex);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } finally {
                            SecurityCommonService.logoutWithRuntimeException();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Returns false, with success recorded, when the application is already stopped or does not
     * exist on the target; any other throwable returns true.
     */
    private boolean isRetryToStopException(Throwable t) {
        if (t instanceof ApplicationAlreadyStoppedException) {
            ApplicationState state;
            // The state is read first and used both in the per-target message and in the log
            // record.
            state = serverDeploymentServiceMBean.getApplicationState(deploymentDescriptor.getApplicationId());
            deploymentResult.setSuccessful(true);
            deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._334, state));
            if (logger.isLoggable(JeusMessage_Deploy._78_LEVEL))
                logger.log(JeusMessage_Deploy._78_LEVEL, JeusMessage_Deploy._78, deploymentDescriptor.getApplicationId(), state, targetServerName);
            return false;
        } else if (t instanceof ApplicationNotExistException) {
            if (logger.isLoggable(JeusMessage_Deploy._79_LEVEL))
                logger.log(JeusMessage_Deploy._79_LEVEL, JeusMessage_Deploy._79, deploymentDescriptor.getApplicationId(), targetServerName);
            // A missing application counts as already stopped, so the overall result stays
            // successful with a per-target note.
            deploymentResult.setSuccessful(true);
            deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._335, deploymentDescriptor.getApplicationId(), targetServerName));
            return false;
        }
        // Anything else, including communication errors, is treated as retryable by
        // stopApplication.
        return true;
    }

    /**
     * Calls the MBean's undeploy operation, the same call used by undeploy below; the two methods
     * differ only in the log messages they write.
     */
    private void undistribute() {
        if (logger.isLoggable(JeusMessage_Deploy._83_LEVEL))
            logger.log(JeusMessage_Deploy._83_LEVEL, JeusMessage_Deploy._83, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            serverDeploymentServiceMBean.undeploy(deploymentDescriptor);
            deploymentResult.setSuccessful(true);
            if (logger.isLoggable(JeusMessage_Deploy._84_LEVEL))
                logger.log(JeusMessage_Deploy._84_LEVEL, JeusMessage_Deploy._84, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (Throwable t) {
            // An application already absent from the target is treated as done: the overall result
            // is successful and the target entry carries an informational message.
            if (t instanceof ApplicationNotExistException) {
                if (logger.isLoggable(JeusMessage_Deploy._79_LEVEL))
                    logger.log(JeusMessage_Deploy._79_LEVEL, JeusMessage_Deploy._79, deploymentDescriptor.getApplicationId(), targetServerName);
                deploymentResult.setSuccessful(true);
                deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._336));
            } else {
                if (logger.isLoggable(JeusMessage_Deploy._85_LEVEL))
                    logger.log(JeusMessage_Deploy._85_LEVEL, JeusMessage_Deploy._85, deploymentDescriptor.getApplicationId(), targetServerName, t);
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
                deploymentResult.setException(targetServerName, t);
            }
        }
    }

    /**
     * Removes the application from the target; an application that does not exist is treated as
     * success with a note, and any other error as failure.
     */
    private void undeploy() {
        if (logger.isLoggable(JeusMessage_Deploy._86_LEVEL))
            logger.log(JeusMessage_Deploy._86_LEVEL, JeusMessage_Deploy._86, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            serverDeploymentServiceMBean.undeploy(deploymentDescriptor);
            deploymentResult.setSuccessful(true);
            if (logger.isLoggable(JeusMessage_Deploy._87_LEVEL))
                logger.log(JeusMessage_Deploy._87_LEVEL, JeusMessage_Deploy._87, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (Throwable t) {
            if (t instanceof ApplicationNotExistException) {
                if (logger.isLoggable(JeusMessage_Deploy._79_LEVEL))
                    logger.log(JeusMessage_Deploy._79_LEVEL, JeusMessage_Deploy._79, deploymentDescriptor.getApplicationId(), targetServerName);
                deploymentResult.setSuccessful(true);
                deploymentResult.setFailedTargetResult(targetServerName, JeusMessageBundles.getMessage(JeusMessage_Deploy._336));
            } else {
                if (logger.isLoggable(JeusMessage_Deploy._88_LEVEL))
                    logger.log(JeusMessage_Deploy._88_LEVEL, JeusMessage_Deploy._88, deploymentDescriptor.getApplicationId(), targetServerName, t);
                deploymentResult.setSuccessful(false);
                deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
                deploymentResult.setException(targetServerName, t);
            }

        }
    }

    /**
     * Redeploys on the target with no special cases: any throwable marks the result unsuccessful
     * and stores the message and the exception for this target.
     */
    private void redeploy() {
        if (logger.isLoggable(JeusMessage_Deploy._89_LEVEL))
            logger.log(JeusMessage_Deploy._89_LEVEL, JeusMessage_Deploy._89, deploymentDescriptor.getApplicationId(), targetServerName);
        try {
            serverDeploymentServiceMBean.redeploy(deploymentDescriptor);
            deploymentResult.setSuccessful(true);
            if (logger.isLoggable(JeusMessage_Deploy._90_LEVEL))
                logger.log(JeusMessage_Deploy._90_LEVEL, JeusMessage_Deploy._90, deploymentDescriptor.getApplicationId(), targetServerName);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Deploy._91_LEVEL))
                logger.log(JeusMessage_Deploy._91_LEVEL, JeusMessage_Deploy._91, deploymentDescriptor.getApplicationId(), targetServerName, t);
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            deploymentResult.setException(targetServerName, t);
        }
    }

    /**
     * Has no try block of its own, so any failure from the MBean call is recorded by run's outer
     * catch.
     */
    private Collection<DeployedApplicationInformation> getApplicationList() {
        return serverDeploymentServiceMBean.getApplicationInformations(deploymentDescriptor);
    }

    /**
     * Queries the target for modules of the descriptor's application type and replaces the
     * result's module ID list with the answer.
     */
    private void getAvailableModules() {
        JeusModuleType moduleType = deploymentDescriptor.getApplicationType();
        try {
            // The MBean result is cast through a raw List, so the element type is not checked at
            // this point.
            List<TargetModuleID> targetModuleIDs = (List) serverDeploymentServiceMBean.getAvailableModules(moduleType);
            deploymentResult.setSuccessful(true);
            // Replaces rather than appends, so the list holds only this target's answer.
            deploymentResult.setTargetModuleIDList(targetModuleIDs);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Deploy._92_LEVEL))
                logger.log(JeusMessage_Deploy._92_LEVEL, JeusMessage_Deploy._92, targetServerName, t);
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            deploymentResult.setException(targetServerName, t);
        }
    }

    /**
     * Same flow as getAvailableModules, asking the target for the modules of this type that are
     * not running.
     */
    private void getNonRunningModules() {
        JeusModuleType moduleType = deploymentDescriptor.getApplicationType();
        try {
            List<TargetModuleID> targetModuleIDs = (List) serverDeploymentServiceMBean.getNonRunningModules(moduleType);
            deploymentResult.setSuccessful(true);
            deploymentResult.setTargetModuleIDList(targetModuleIDs);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Deploy._93_LEVEL))
                logger.log(JeusMessage_Deploy._93_LEVEL, JeusMessage_Deploy._93, targetServerName, t);
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            deploymentResult.setException(targetServerName, t);
        }
    }

    /**
     * Same flow as getAvailableModules, asking the target for the modules of this type that are
     * running; a failure marks the result unsuccessful for this target.
     */
    private void getRunningModules() {
        JeusModuleType moduleType = deploymentDescriptor.getApplicationType();
        try {
            List<TargetModuleID> targetModuleIDs = (List) serverDeploymentServiceMBean.getRunningModules(moduleType);
            deploymentResult.setSuccessful(true);
            deploymentResult.setTargetModuleIDList(targetModuleIDs);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Deploy._94_LEVEL))
                logger.log(JeusMessage_Deploy._94_LEVEL, JeusMessage_Deploy._94, targetServerName, t);
            deploymentResult.setSuccessful(false);
            deploymentResult.setFailedTargetResult(targetServerName, t.getMessage());
            deploymentResult.setException(targetServerName, t);

        }
    }
}
