/*
 * Schedules one-shot, fixed-rate and fixed-delay tasks on one lazily built scheduler thread that
 * only fires timers; each firing hands the task body to the system thread pool through
 * runInThread. A CallableTaskWrapper pairs each task with a FutureTask that holds its result.
 * CallableScheduledFutureWrapper joins the scheduler's future, which gives timing and queue
 * removal, with that FutureTask, which gives the result and cancellation, into the future returned
 * to callers. Fixed-delay tasks are not scheduled periodically: each finished run schedules the
 * next one-shot timer, and DelayedResettableFutureTask tracks whichever timer is current.
 * cancelAll shuts the scheduler down, and the next scheduling call builds a new one.
 */
package jeus.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.Work;

public class ScheduledExecutor
{
  private static ScheduledExecutor instance= new ScheduledExecutor();
  
  /**
   * Null until first use and again after cancelAll; volatile so the unlocked read in
   * getScheduledExecutor sees a fully built executor.
   */
  private volatile ScheduledExecutorService scheduledExecutor;
  
  public static ScheduledExecutor getInstance()
  {
    return instance;
  }
  
  private ScheduledExecutor() {
  }
  
  private ScheduledExecutorService getScheduledExecutor(){
    // Double-checked creation: the volatile field is read once into a local, and the lock is taken
    // only when no live executor exists.
    ScheduledExecutorService scheduledExecutor = this.scheduledExecutor;
    if(scheduledExecutor == null || scheduledExecutor.isShutdown()){
      synchronized(this){
        // Checked again under the lock so two threads racing past the first check build only one
        // executor.
        if(this.scheduledExecutor == null || this.scheduledExecutor.isShutdown()){
          // One core thread only fires timers, because task bodies run on the system pool; the
          // second factory argument is the daemon flag, as StatisticThreadPoolThreadFactory passes
          // it.
          ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadPoolThreadFactory("SchedulingService", true));
          // Timers still pending at shutdown are cancelled rather than run.
          executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
          this.scheduledExecutor = executor;
          // The local is updated so this call returns the executor it just built rather than the
          // stale null or shut-down one.
          scheduledExecutor = this.scheduledExecutor;
        }
      }
    }
    return scheduledExecutor;
  }
  
  boolean removeScheduledFuture(ScheduledFuture future){
    // Removes a scheduler future from the delay queue so a cancelled timer does not stay queued
    // until its delay ends. The cast holds because the field is only ever given a
    // ScheduledThreadPoolExecutor; after cancelAll this call builds a fresh executor whose queue
    // is empty, so it returns false.
    return ((ScheduledThreadPoolExecutor)getScheduledExecutor()).getQueue().remove(future);
  }
  
  boolean isQueueEmpty(){
    return ((ScheduledThreadPoolExecutor)getScheduledExecutor()).getQueue().isEmpty();
  }
  
  /**
   * Creates and executes a Runnable task that becomes enabled after the
   * given delay.
   * 
   * @param command
   *          The task to execute
   * @param delay
   *          The time from now to delay execution
   * @param unit
   *          The time unit of the delay parameter
   */
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // Executors.callable adapts the Runnable to a Callable that returns null; the wrapper is not
    // periodic, so its FutureTask runs once and keeps that result.
    CallableTaskWrapper<?> wrapper = new CallableTaskWrapper(Executors.callable(command, null));
    // The scheduler future completes once the body has been handed to the pool, not when it
    // finishes, which is why the returned wrapper reads results from the wrapper's FutureTask.
    ScheduledFuture<?> future = getScheduledExecutor().schedule(wrapper, delay, unit);
    return new CallableScheduledFutureWrapper(future, wrapper);
  }
  
  /**
   * Creates and executes a ScheduledFuture that becomes enabled after the
   * given delay.
   * 
   * @param callable
   *          The function to execute
   * @param delay
   *          The time from now to delay execution
   * @param unit
   *          The time unit of the delay parameter
   */
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    CallableTaskWrapper<V> wrapper = new CallableTaskWrapper(callable);
    ScheduledFuture<V> future = (ScheduledFuture<V>) getScheduledExecutor().schedule(wrapper, delay, unit);
    return new CallableScheduledFutureWrapper(future, wrapper);
  }
  
  /**
   * Creates and executes a periodic action that becomes enabled first after the
   * given initial delay, and subsequently with the given period; that is
   * executions will commence after initialDelay then initialDelay+period, then
   * initialDelay + 2 * period, and so on.
   * 
   * @param command
   *          The task to execute
   * @param initialDelay
   *          The time to delay first execution
   * @param period
   *          The period between successive executions
   * @param unit
   *          The time unit of the initialDelay and period parameters
   */
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command,
      long initialDelay, long period, TimeUnit unit) {
    // With periodic true, each firing uses runAndReset, so the FutureTask never completes
    // normally; if a firing comes while the previous body still runs, FutureTask's runner check
    // makes that firing do nothing.
    CallableTaskWrapper<?> wrapper = new CallableTaskWrapper(Executors.callable(command, null), true);
    ScheduledFuture<?> future = getScheduledExecutor().scheduleAtFixedRate(wrapper, initialDelay, period, unit);
    return new CallableScheduledFutureWrapper(future, wrapper);
  }
  
  /**
   * Returns a future that is completed after the given command has terminated,
   * and a subsequent delay has elapsed. The given delay will elapse after each
   * task completion.
   * 
   * @param command
   *          The task to execute
   * @param initialDelay
   *          The time from now to delay execution
   * @param delay
   *          The delay between the termination of one execution and the
   *          commencement of the next
   * @param unit
   *          The time unit of the initialDelay and delay parameters
   */
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,
      long initialDelay, long delay, TimeUnit unit) {
    DelayedCallableTaskWrapper wrapper = new DelayedCallableTaskWrapper(Executors.callable(command, null), delay, unit);
    // The reschedule in DelayedCallableTaskWrapper locks the same wrapper, so with a zero initial
    // delay a rescheduled future cannot be set first and then overwritten by this initial one.
    synchronized (wrapper) {
      wrapper.setScheduledFuture(getScheduledExecutor().schedule(wrapper, initialDelay, unit));
    }
    // The returned wrapper's timing comes from the DelayedResettableFutureTask, which follows each
    // new timer rather than this first one.
    return new CallableScheduledFutureWrapper(wrapper.getCallableScheduledFuture(), wrapper);
  }

  ///////////////////////////////////////
  // ScheduleTask handling functions
  ///////////////////////////////////////

  public ScheduledFuture<?> schedule(final ScheduleTask command, long delay) {
    // Delays for ScheduleTask overloads without a unit are in milliseconds.
    return schedule(command, delay, TimeUnit.MILLISECONDS);
  }

  public ScheduledFuture<?> schedule(final ScheduleTask command, long delay, TimeUnit unit) {
    CallableTaskWrapper<?> wrapper = new CallableTaskWrapper(Executors.callable(command, null));
    ScheduledFuture<?> future = getScheduledExecutor().schedule(wrapper, delay, unit);
    CallableScheduledFutureWrapper futureWrapper = new CallableScheduledFutureWrapper(future, wrapper);
    // After scheduling, the command receives this executor and the same wrapper the caller gets
    // back.
    command.setSchedulerExecutor(this);
    command.setFuture(futureWrapper);
    return futureWrapper;
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(final ScheduleTask command,
                                                   long initialDelay,
                                                   long delay) {
    return scheduleWithFixedDelay(command, initialDelay, delay, TimeUnit.MILLISECONDS);
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(final ScheduleTask command,
                                                   long initialDelay,
                                                   long delay,
                                                   TimeUnit delayTimeUnit) {
    DelayedCallableTaskWrapper wrapper = new DelayedCallableTaskWrapper(Executors.callable(command, null), delay, delayTimeUnit);
    synchronized (wrapper) {
      wrapper.setScheduledFuture(getScheduledExecutor().schedule(wrapper, initialDelay, delayTimeUnit));
    }
    CallableScheduledFutureWrapper futureWrapper = new CallableScheduledFutureWrapper(wrapper.getCallableScheduledFuture(), wrapper);
    command.setSchedulerExecutor(this);
    command.setFuture(futureWrapper);
    return futureWrapper;
  }

  public ScheduledFuture<?> scheduleAtFixedRate(ScheduleTask command, long initialDelay, long period) {
    return scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS);
  }

  public ScheduledFuture<?> scheduleAtFixedRate(ScheduleTask command, long initialDelay, long period, TimeUnit periodTimeUnit) {
    CallableTaskWrapper<?> wrapper = new CallableTaskWrapper(Executors.callable(command, null), true);
    ScheduledFuture<?> future = getScheduledExecutor().scheduleAtFixedRate(wrapper, initialDelay, period, periodTimeUnit);
    CallableScheduledFutureWrapper futureWrapper = new CallableScheduledFutureWrapper(future, wrapper);
    command.setSchedulerExecutor(this);
    command.setFuture(futureWrapper);
    return futureWrapper;
  }
  
  /**
   * Pending timers are dropped on shutdown by the policy set at creation; bodies already handed to
   * the system pool keep running. Nulling the field makes the next scheduling call build a new
   * executor.
   */
  public synchronized void cancelAll(){
    if(scheduledExecutor != null && !scheduledExecutor.isShutdown()){
      scheduledExecutor.shutdown();
      scheduledExecutor = null;
    }
  }

  /**
   * A FutureTask that can optionally be run repeatedly.
   * 
   * @param V
   *          Result type parameter
   */
  static class ResettableFutureTask<V> extends FutureTask<V>
  {
    /**
     * True for periodic and fixed-delay tasks, whose FutureTask must stay runnable between
     * firings.
     */
    private boolean resettable;

    public ResettableFutureTask(Callable<V> callable, boolean resettable)
    {
      super(callable);
      this.resettable = resettable;
    }

    /**
     * Overrides FutureTask.run. When resettable, the task is run without
     * setting its result, so that it can be run again.
     */
    @Override
    public void run()
    {
      if (resettable)
        super.runAndReset();
      else
        super.run();
    }
  }

  /**
   * A Runnable that runs the wrapped callable's future on the system thread pool.
   * 
   * @param V
   *          Result type parameter
   */
  static class CallableTaskWrapper<V> implements Runnable
  {
    /**
     * The task as given; equality and hash codes are taken from it.
     */
    protected Callable<V> callable;
    /**
     * Holds the result, exception and cancel state that callers see through
     * CallableScheduledFutureWrapper.
     */
    protected volatile FutureTask<V> callableFuture;

    public CallableTaskWrapper(Callable<V> callable)
    {
      this(callable, false);
    }

    public CallableTaskWrapper(Callable<V> callable, boolean periodic)
    {
      // Raw construction of ResettableFutureTask; periodic becomes its resettable flag.
      this(callable, new ResettableFutureTask(callable, periodic));
    }

    protected CallableTaskWrapper(Callable<V> callable, FutureTask<V> callableFuture)
    {
      this.callable = callable;
      this.callableFuture = callableFuture;
    }

    public int hashCode()
    {
      return this.callable.hashCode();
    }

    /**
     * Two wrappers around the same callable compare equal, which matches hashCode above.
     */
    public boolean equals(Object o)
    {
      if (o != null)
      {
        if (o instanceof CallableTaskWrapper)
          return ((CallableTaskWrapper) o).callable.equals(this.callable);
      }

      return false;
    }

    @Override
    public void run()
    {
      // A periodic task whose body threw or was cancelled is done; failing here stops the timer.
      if (callableFuture.isDone())
        throw new IllegalStateException("task is done");
      // Runs on the scheduler thread, so the body goes to the system pool to keep that single
      // thread free for other timers.
      runInThread(new Work()
      {
        public String getName()
        {
          return "Scheduled Callable Worker";
        }

        public void run()
        {
          // Running the FutureTask rather than the callable stores the result or exception where
          // get() reads it.
          CallableTaskWrapper.this.callableFuture.run();
        }

        public void release()
        {
        }
      });
    }

    public FutureTask<V> getCallableFuture()
    {
      return callableFuture;
    }
  }

  /**
   * Inner rather than static because each run reschedules itself through the enclosing executor.
   */
  class DelayedCallableTaskWrapper<V> extends CallableTaskWrapper<V>
  {
    private long delay;
    private TimeUnit unit;

    public DelayedCallableTaskWrapper(Callable<V> callable, long delay, TimeUnit unit)
    {
      // Its FutureTask is always resettable, so the task stays runnable after each successful run.
      super(callable, new DelayedResettableFutureTask(callable));
      this.delay = delay;
      this.unit = unit;
    }

    /**
     * Also compares delay and unit; hashCode is still the callable's, which stays consistent with
     * this stricter equality.
     */
    public boolean equals(Object o)
    {
      if (o != null)
      {
        if (o instanceof DelayedCallableTaskWrapper)
        {
          DelayedCallableTaskWrapper<V> other = (DelayedCallableTaskWrapper<V>) o;
          return other.callable.equals(this.callable) && other.delay == this.delay && other.unit.equals(this.unit);
        }
      }

      return false;
    }
    
    /**
     * Called with each new timer so cancel and getDelay on the task always act on the pending one.
     */
    public void setScheduledFuture(ScheduledFuture<V> scheduledFuture)
    {
      ((DelayedResettableFutureTask)this.callableFuture).setScheduledFuture(scheduledFuture);
    }
    
    /**
     * The task itself serves as the ScheduledFuture for fixed-delay scheduling.
     */
    public ScheduledFuture<V> getCallableScheduledFuture(){
      return (DelayedResettableFutureTask)this.callableFuture;
    }

    @Override
    public void run()
    {
      runInThread(new Work()
      {
        public String getName()
        {
          return "Delayed Callable Worker";
        }

        public void run()
        {
          // runAndReset leaves the task runnable on success; an exception or a cancel makes it
          // done.
          DelayedCallableTaskWrapper.this.callableFuture.run();
          // Done here means the body threw or the task was cancelled, so no next run is scheduled
          // and the cycle ends.
          if (DelayedCallableTaskWrapper.this.callableFuture.isDone())
            return;

          // reschedule the next run after the fixed delay
          ScheduledFuture<?> future;
          synchronized (DelayedCallableTaskWrapper.this) {
            // Goes through this class's own schedule(Runnable, ...), so the next run is a one-shot
            // timer wrapped in a CallableScheduledFutureWrapper whose firing calls this run again.
            future = ScheduledExecutor.this.schedule(DelayedCallableTaskWrapper.this, delay, unit);
            DelayedCallableTaskWrapper.this.setScheduledFuture((ScheduledFuture<V>) future);
          }
          // Covers a cancel that lands between the isDone check and storing the new timer, which
          // would otherwise leave that timer firing.
          if(DelayedCallableTaskWrapper.this.callableFuture.isCancelled()){
            future.cancel(true);
            ScheduledExecutor.this.removeScheduledFuture(future);
          }
        }

        public void release()
        {
        }
      });
    }
  }

  /**
   * The scheduler future gives delay and queue position; the wrapper's FutureTask gives result and
   * cancel state.
   */
  class CallableScheduledFutureWrapper<V> implements ScheduledFuture<V>
  {
    private ScheduledFuture<V> future;
    private CallableTaskWrapper<V> wrapper;
    
    public CallableScheduledFutureWrapper(ScheduledFuture<V> future, CallableTaskWrapper<V> wrapper)
    {
      this.future = future;
      this.wrapper = wrapper;
    }
    
    public boolean removeScheduledFutureFromQueue(){
      return ScheduledExecutor.this.removeScheduledFuture(this.future);
    }
    
    public long getDelay(TimeUnit unit)
    {
      return future.getDelay(unit);
    }

    /**
     * While the timer is pending, cancelling it and removing it from the queue stops the run; the
     * result future is cancelled too so get() fails. Example: a 5 s one-shot cancelled at 1 s
     * returns true here, while one cancelled after its body has finished falls through and returns
     * false.
     */
    public boolean cancel(boolean mayInterruptIfRunning)
    {
      if (!this.future.isDone()) {
        if(this.future.cancel(mayInterruptIfRunning)){
          this.removeScheduledFutureFromQueue();
          wrapper.getCallableFuture().cancel(mayInterruptIfRunning);
          return true;
        }
      }
      
      // The timer has already fired, or for a fixed-rate task cannot be stopped that way, so only
      // the result future is cancelled, which interrupts the pool thread when allowed.
      return wrapper.getCallableFuture().cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled()
    {
      if (this.future.isCancelled())
        return true;

      return this.wrapper.getCallableFuture().isCancelled();
    }

    public boolean isDone()
    {
      // Both must be done: a one-shot's timer is done as soon as the body is handed off, before
      // the body finishes.
      if(!future.isDone())
        return false;
      
      return this.wrapper.getCallableFuture().isDone();
    }

    /**
     * Blocks on the result future, so it waits for the body on the pool thread, not just for the
     * timer.
     */
    public V get() throws InterruptedException, ExecutionException
    {
      if (this.future.isCancelled())
        throw new CancellationException();

      return this.wrapper.getCallableFuture().get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException,
        ExecutionException, TimeoutException
    {
      if (this.future.isCancelled())
        throw new CancellationException();

      return this.wrapper.getCallableFuture().get(timeout, unit);
    }

    @Override
    public int compareTo(Delayed other)
    {
      if (other == this)
      {
        return 0;
      }
      // Orders by remaining delay in nanoseconds, and the difference is reduced to -1, 0 or 1.
      long d = (getDelay(TimeUnit.NANOSECONDS) - other
          .getDelay(TimeUnit.NANOSECONDS));
      return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }
  }

  /**
   * Serves both as the fixed-delay task's result holder and as its ScheduledFuture;
   * scheduledFuture is replaced by each reschedule.
   */
  class DelayedResettableFutureTask<V> extends ResettableFutureTask<V> implements ScheduledFuture<V>
  {
    private volatile ScheduledFuture<V> scheduledFuture;
    
    public DelayedResettableFutureTask(Callable<V> callable)
    {
      super(callable, true);
    }
    
    public void setScheduledFuture(ScheduledFuture<V> scheduledFuture)
    {
      this.scheduledFuture = scheduledFuture;
    }

    public long getDelay(TimeUnit unit)
    {
      // Null only before the first setScheduledFuture; reports zero delay and prints a trace
      // instead of failing.
      if(this.scheduledFuture == null){
        new Throwable("scheduledFuture is null").printStackTrace();
        return 0;
      }
      return this.scheduledFuture.getDelay(unit);
    }

    public int compareTo(Delayed other)
    {
      if (other == this)
      {
        return 0;
      }
      long d = (getDelay(TimeUnit.NANOSECONDS) - other
          .getDelay(TimeUnit.NANOSECONDS));
      return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning){
      // If the task was still live, the pending timer is cancelled and dequeued as well; if the
      // task had already finished by an exception, the second branch still stops a pending timer
      // and returns whether that succeeded.
      if(!super.isDone() && super.cancel(mayInterruptIfRunning)){
        if(this.scheduledFuture != null){
          this.scheduledFuture.cancel(mayInterruptIfRunning);
          ScheduledExecutor.this.removeScheduledFuture(this.scheduledFuture);
        }
        
        return true;
      }else if(this.scheduledFuture != null){
        boolean result = this.scheduledFuture.cancel(mayInterruptIfRunning);
        ScheduledExecutor.this.removeScheduledFuture(this.scheduledFuture);
        return result;
      }else
        return false;
    }
    
    @Override
    public boolean isCancelled(){
      if(super.isCancelled()){
        return true;
      }else if(this.scheduledFuture != null){
        return this.scheduledFuture.isCancelled();
      }else
        return false;
    }
    
    @Override
    public boolean isDone(){
      // Requires both the task and its current timer to be done; with no timer yet it is not done.
      if(!super.isDone())
        return false;
      else{
        if(this.scheduledFuture != null)
          return this.scheduledFuture.isDone();
        else
          return false;
      }
    }
    
    @Override
    public V get() throws InterruptedException, ExecutionException
    {
      // Also checks the current timer's cancel state. Because the task is resettable and never
      // completes normally, super.get() returns only by an exception or cancellation.
      if (isCancelled())
        throw new CancellationException();

      return super.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
        ExecutionException, TimeoutException
    {
      if (isCancelled())
        throw new CancellationException();
      
      return super.get(timeout, unit);
    }
  }

  /**
   * Every body, from all wrappers, runs on the system thread pool, not on the scheduler thread.
   */
  static void runInThread(Work work)
  {
    ManagedThreadPoolFactory.getSystemThreadPool().schedule(work);
  }
}
