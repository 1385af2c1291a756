package jeus.management.j2ee.thread;

import java.util.List;

import javax.management.Description;

import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.StatisticsProvider;
import jeus.util.ThreadInfo;

/**
 * This {@code ThreadPoolMBean} interface is intended to manage thread pools used in the JEUS. 
 * The operations defined in ThreadPoolMBean are follow the semantics of  <br>
 * the existing java.util.concurrent.ThreadPoolExecutor class in JDK.
 *
 */
@Description("JEUS에서 사용하는 쓰레드 풀을 관리한다."
		+ "기본적으로 JDK에 존재하는 java.util.concurrent.ThreadPoolExecutor의 의미를 따른다.")
public interface ThreadPoolMBean extends J2EEManagedObjectMBean, StatisticsProvider {
	/**
	 * Interface fields are implicitly public static final, so every implementation shares these
	 * type names. This value is the generic J2EE category, and JEUS_TYPE below is the
	 * server-specific kind within it.
	 */
	String J2EE_TYPE = "JeusService";
	/**
	 * The JEUS-specific type name. It differs from J2EE_TYPE, so the two must not be swapped
	 * wherever a pool is classified by type.
	 */
	String JEUS_TYPE = "ThreadPool";
	/**
	 * Holds a single entry, J2EEServer, as the parent type of a thread pool. Adding or reordering
	 * entries changes the parent chain seen by any code that reads this array.
	 */
	String[] parentKeyMap = {"J2EEServer"};
	
	/**
	 * This operation overrides the default policy for timing out core threads that  <br>
	 * are waiting for new tasks.
	 *
	 * @return the boolean value indicating if core threads time out
	 */
	@Description("keep-alive 타임아웃이 발생하면서 쓰레드가 idle상태일 때, core pool size 아래로까지 쓰레드들을 종료, 정리할지의 여부를 나타낸다."
        	+ "리턴 값이 true일 경우 non-core 쓰레드들에 적용되는 keep-alive 정책이 그대로 적용이 되어, "
        	+ "core pool size 아래로까지 쓰레드들이 줄어 들 수 있다."
        	+ "리턴 값이 false일 경우 core 쓰레드들은 결코 종료되지 않고, 비록 idle상태일지라도 core 쓰레드들은 계속 유지된다.")
	boolean allowsCoreThreadTimeOut();
	
	
	/**
	 * Sets the policy governing whether core threads may time out and terminate  <br>
	 * if no tasks arrive within the keep-alive time, being replaced if needed  <br>
	 * when new tasks arrive. <br>
	 * @param allow the boolean value indicating if core threads time out
	 */
	@Description("core 쓰레드들에 타임아웃을 적용하여 쓰레드의 상태가 idle일 때, keep-alive time에 따라 쓰레드를 종료, 정리할지의 정책 여부를 설정한다."
			+ "true로 설정할 경우 non-core 쓰레드들에 적용되는 keep-alive정책이 그대로 적용이 되어, "
			+ "core pool size 아래로까지 쓰레드들이 줄어 들 수 있다."
			+ "false로 설정할 경우 core 쓰레드들은 결코 종료되지 않고, 비록 idle상태일지라도 core 쓰레드들은 계속 유지된다.")
	void allowCoreThreadTimeOut(@Description("core 쓰레드들에 타임아웃 적용 여부") boolean allow);
	
	
	/**
	 * The time limit for which excess(초과) threads (instead of core threads) may be  <br>
	 * idle before being terminated.
	 *
	 * @return the keep-alive Time in milli-seconds.
	 */
	@Description("쓰레드의 keep-alive time."
			+ "keep-alive time은 core size를 넘어선 쓰레드들이 idle상태일 때 타임아웃이 발생할 경우 그 쓰레드를 종료시키기 위한 설정이다.")
	long getKeepAliveTime();

	/**
	 * Sets the time limit for which excess threads (instead of core threads) may be  <br>
	 * idle before being terminated or replaced. When the number of threads is greater  <br>
	 * than the core and timeout value, this is the maximum time that excess idle  <br>
	 * threads will wait for new tasks before terminating.
	 *
	 * @param keepAliveTime the keep-alive Time in milli-seconds
	 */
	@Description("쓰레드의 keep-alive time."
			+ "keep-alive time은 core size를 넘어선 쓰레드들이 idle상태일 때 타임아웃이 발생할 경우 그 쓰레드를 종료시키기 위한 설정이다.")
	void setKeepAliveTime(@Description("milli-seconds단위의 기다리기위한 time") long keepAliveTime);
	
	/**
	 * The maximum number of threads to allow in the pool.
	 *
	 * @return the maximum threads count allowed in the pool.
	 */
	@Description("최대의 허용 가능한 쓰레드 개수")
	int getMaximumPoolSize();

	/**
	 * Sets the maximum allowed number of threads. If the new value is smaller <br>
	 * than the current value, excess existing threads will be terminated when <br>
	 * they next become idle.
	 */
	@Description("최대의 허용 가능한 쓰레드 개수")
	void setMaximumPoolSize(@Description("롭게 적용할 허용 가능한 쓰레드 개수의 최대치") int maximumPoolSize);
	
	
	/**
	 * core pool size
	 *
	 * @return the current number of core the pool.
	 */
	@Description("core pool size")
	int getCorePoolSize();
	
	
	/**
	 * Sets the core number of threads.
	 *
	 * @param corePoolSize the new pool size to be set
	 */
	@Description("core pool size")
	void setCorePoolSize(@Description("새로 적용할 core pool size") int corePoolSize);
	
	/**
	 * The number of threads in active state which are running tasks.
	 *
	 * @return the number of threads in active state which are running tasks.
	 */
	@Description("태스크들을 수행하고 있는 active상태의 쓰레드들의 대략적 개수")
	int getActiveCount();

	/**
	 * The total number of tasks that have ever been scheduled for execution 	 <br>
	 * (either have finished running or have been serviced by the thread pool)	 <br>
	 * but it may fluctuate when this is called
	 *
	 * @return the approximate total number of tasks that have ever been scheduled for execution (either have finished running or have been serviced by the thread pool)
	 */
	@Description("수행하기 위해 스케쥴된 태스크들의 대략적 총 개수")
	long getTaskCount();
	
	
	/**
	 * <pre>
	 * Returns the approximate total number of tasks that have completed execution.
	 * The returned value is in the range [0, getTaskCount()].
	 * </pre>
	 * 
	 * @return the approximate total number of tasks that have completed execution
	 */
	@Description("수행이 완료된 태스크들의 대략적 총 개수")
	long getCompletedTaskCount();
	
	
	/**
	 * The number of threads in the thread pool which currently retain(유지하다) in the pool.
	 *
	 * @return number of threads in the pool.
	 */
	@Description("쓰레드 풀에서 유지하고 있는 현재 쓰레드들의 개수")
	int getPoolSize();

	/**
	 * The number of threads in the thread pool which has reached to maximum quantity of maintain.
	 *
	 * @return the largest number of threads which pool had ever reached to maximum quantity what pool maintain.
	 */
	@Description("쓰레드 풀에서 지금까지 유지해 온 쓰레드들의 개수 중 가장 많이 유지했던 개수")
	long getLargestPoolSize();
	

	
	
	/**
	  * Returns the name of the work queue in the Thread pool. 
	  *
	  * @return the name of the work queue
	  */
	@Description("쓰레드 풀에서 유지하고 있는 work queue의 이름")
	String getWorkQueueName();
	
	
	/**
	  * Returns the number of additional elements that this queue can ideally  <br>
	  * (in the absence of memory or resource constraints) accept without blocking.
	  *
	  * @return the remaining capacity of the work queue
	  */
	@Description("work queue가 이상적으로 blocking없이(메모리, 리소스의 제약이 없는 상태에서) 받아 들일 수 있는 추가적인 element(태스크)들의 개수")
	int getWorkQueueRemainingCapacity();
	
	
	/**
	  * Returns the current number of elements in the work queue within thread pool.
	  *
	  * @return the size of the work queue.
	  */
	@Description("현재 보유하고 있는 work queue의 element(task)들의 개수")
	int getWorkQueueSize();
	
	/**
	* This is replaced with <code>ThreadPoolMBean.getThreadInfoList()</code>
	*/
	@Description("ThreadPoolMBean의 getThreadInfoList()로 대체되었음")
	List getActiveThreadInfo();
	
	/**
	 * Typed replacement for getActiveThreadInfo, which returns a raw List. New callers should use
	 * this one so that elements come back as ThreadInfo without a cast.
	 */
	@Description("쓰레드 풀이 운용하고 있는 쓰레드들에 대한 상세 정보")
	List<ThreadInfo> getThreadInfoList();
	
	/**
	 * Carries the same description as getThreadInfoList, so a management client that lists
	 * operations by description shows two identical entries. The interface declares no other
	 * difference between the two methods.
	 */
	@Description("쓰레드 풀이 운용하고 있는 쓰레드들에 대한 상세 정보")
	List<ThreadInfo> getSnapshotOfThreads();

	/**
	* Interrupts the worker thread with the given thread id. <br>
	* 
	* It is strongly recommended to use this operation with extreme caution[매우 신중하게]. <br>
	*/
	@Description("레드 아이디(tid)에 해당하는 해당 쓰레드에 인터럽트(Interrupt)를 일으킨다."
			+ "인터럽트 대상은 태스크를 수행하고 있는 쓰레드일 수도 있고, "
			+ "조건에 따라 idle 상태의 쓰레드만 인터럽트를 허용할 수 있다."
			+ "보통, 문제가 있는 블럭된(blocked) 쓰레드에 대해 사용자가 명시적으로 해당 쓰레드를 강제 종료시키기 위해 사용될 수 있다.")
	void interruptWorker(@Description("인터럽트를 일으키려는 쓰레드의 아이디") long threadId,
			@Description("실행하고 있는 태스크에 대해 바로 인터럽트를 수행할 지 여부") boolean mayInterruptIfRunning);

	/**
	 * Takes the same kind of thread id as interruptWorker, so a caller can read a thread's stack
	 * before deciding to interrupt it. The result is a single String rather than a list of frames.
	 */
	@Description("쓰레드 아이디(tid)에 해당하는 해당 쓰레드의 stack trace를 제공한다.")
	String getStackTrace(@Description("stack trace를 얻고자 하는 쓰레드의 아이디") long threadId);
}
