/*
 * Applies a modification of a pooling element nested under a parent configuration to a given
 * managed thread pool. It returns the updated result element, or null when the change cannot be
 * applied live. A pooling element is either shared, with a reserved thread count, or dedicated,
 * with its own sizing, and a change is applied only when the old, new and result elements are all
 * in the same mode. Shared changes resize the reserved pool and move threads to or from the system
 * pool's maximum. Dedicated changes are diffed field by field and applied as for the system pool,
 * including a restart of the stuck-thread checker.
 */
package jeus.server.config;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import jeus.descriptor.bind.ThreadPoolingDescriptorJaxbHelper;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.ManagedThreadPoolImpl;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ActionOnStuckThreadType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;
import jeus.xml.binding.jeusDD.TmConfigType;

public class ThreadPoolingTypeObserver extends AbstractModifyObserver {
	/**
	 * Change node of the owning configuration: its query prefixes this observer's query, and the
	 * pooling change is looked up under it.
	 */
	private ConfigurationChange parentChange;
	
	private static final String[] dedicatedQueries = QueryFactory.TP_SUBS;
	/**
	 * Pool governed by this pooling element, supplied by the caller.
	 */
	private ManagedThreadPoolImpl currentThreadPool;
	/**
	 * Needed in shared mode, where reserved threads are counted against the system pool's maximum.
	 */
	private ManagedThreadPoolImpl currentSystemThreadPool;

	public ThreadPoolingTypeObserver(ConfigurationChange parentChange, ManagedThreadPool threadPool) {
		this.parentChange = parentChange;
		// For example, a parent query of tmConfig gives tmConfig.pooling, the path that update
		// reads from the root object.
		query = parentChange.getQuery() + "." + "pooling";
		queries = QueryFactory.DED_TP_SUBS;
		currentThreadPool = (ManagedThreadPoolImpl)threadPool;
		currentSystemThreadPool = (ManagedThreadPoolImpl)ManagedThreadPoolFactory.getSystemManagedThreadPool();
	}
	
	@Override
	public String getQuery() {
		return query;
	}

	/**
	 * Not an observer callback: the caller passes the single Modify for the pooling query and
	 * keeps the returned element only when it is non-null.
	 */
	public ThreadPoolingType update(Observable observable, Modify modify) {
		ConfigurationChange poolChange = parentChange.getChildChange(getQuery());
		// Adding the whole pooling element is logged as a mode switch and left pending, with null
		// returned.
		if (modify instanceof Add) {
			if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
				logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
						"A system thread pool cannot be changed to a reserved system thread pool or dedicated thread pool.");
			}
			pending(modify, poolChange);
			return null;
		} else if (modify instanceof Delete) {
			if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
				logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
						"A reserved system thread pool or dedicated thread pool cannot be changed to a system thread pool.");
			}
			pending(modify, poolChange);
			return null;
		} else {
			ThreadPoolingType resultThreadPoolingType = (ThreadPoolingType)Utils.read(observable.getRootObject(), getQuery());

			// A pooling element missing from the result tree is handled like the added case and
			// left pending.
			if (resultThreadPoolingType == null) {
				if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
					logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
							"A system thread pool cannot be changed to a reserved system thread pool or dedicated thread pool.");
				}
				pending(modify, poolChange);
				return null;
			} else {
				ThreadPoolingType oldThreadPoolingType = (ThreadPoolingType) modify.getOldValue();
				ThreadPoolingType newThreadPoolingType = (ThreadPoolingType) modify.getNewValue();

				// Shared mode on all three sides: old, new and result.
				if (resultThreadPoolingType.isSetShared() && newThreadPoolingType.isSetShared() && oldThreadPoolingType.isSetShared()) {
					poolChange.setValues(oldThreadPoolingType, newThreadPoolingType, resultThreadPoolingType);
					
					ConfigurationChange sharedChange = getObserverChildConfigurationChange(poolChange, "shared");
					sharedChange.setValues(oldThreadPoolingType.getShared(), newThreadPoolingType.getShared(), resultThreadPoolingType.getShared());
					
					int newReservedNum = newThreadPoolingType.getShared().getReservedThreadNum();
					int oldReservedNum = oldThreadPoolingType.getShared().getReservedThreadNum();
					// reserved threads are taken from the system thread pool's maximum
					int newSystemThreadPoolMax = currentSystemThreadPool.getMaximumPoolSize() + oldReservedNum - newReservedNum;
					// A zero reserved count on either side is a move to or from the system pool.
					// If the observed pool is the system pool itself, resizing it would also shift
					// the system maximum. All these cases stay pending.
					if (newReservedNum == 0 || oldReservedNum == 0 || currentSystemThreadPool == currentThreadPool) {
						if (oldReservedNum == 0) {
							if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
								logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
										"A system thread pool cannot be changed to a reserved system thread pool or dedicated thread pool.");
							}
						} else if (newReservedNum == 0) {
							if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
								logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
										"A reserved system thread pool or dedicated thread pool cannot be changed to a system thread pool.");
							}
						} else {
							if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
								logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
										"A system thread pool cannot be changed to a reserved system thread pool or dedicated thread pool.");
							}
						}
						pending(modify, poolChange);
						return null;
					} else {
						// Core and maximum are both set to the reserved count, so the reserved
						// pool has a fixed size.
						currentThreadPool.setCorePoolSize(newReservedNum);
						currentThreadPool.setMaximumPoolSize(newReservedNum);
						
						resultThreadPoolingType.getShared().setReservedThreadNum(newReservedNum);
						ConfigurationChange reservedNum = getObserverChildConfigurationChange(sharedChange, "reservedThreadNum");
						reservedNum.setActivated();
						reservedNum.setValues(oldThreadPoolingType.getShared().getReservedThreadNum(), newReservedNum, newReservedNum);
						
						// The system maximum is adjusted by the difference only after the reserved
						// pool has been resized.
						currentSystemThreadPool.setMaximumPoolSize(newSystemThreadPoolMax);
					}
					
					return resultThreadPoolingType;
				} else if (resultThreadPoolingType.isSetDedicated() && newThreadPoolingType.isSetDedicated() && oldThreadPoolingType.isSetDedicated()) {
					poolChange.setValues(oldThreadPoolingType, newThreadPoolingType, resultThreadPoolingType);
					ConfigurationChange dedicatedChange = getObserverChildConfigurationChange(poolChange, "dedicated");
	
					Map<String, Modify> dedicatedChanges = trackingChanges(oldThreadPoolingType.getDedicated(), newThreadPoolingType.getDedicated(), dedicatedQueries);
	
					DedicatedPoolType resultDedicatedType = resultThreadPoolingType.getDedicated();
					dedicatedChange.setValues(oldThreadPoolingType.getDedicated(), newThreadPoolingType.getDedicated(), resultDedicatedType);
					updateDedicatedThreadPool(dedicatedChanges, resultDedicatedType, dedicatedChange);
					
					return resultThreadPoolingType;
				} else {
					if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
						logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
								"A reserved system thread pool cannot be changed to a dedicated thread pool, or vice versa.");
					}
					pending(modify, poolChange);
					return null;
				}
			}
		}
	}
	
	/**
	 * Applies each changed dedicated field to the pool in query-list order and records the result
	 * on a child of the dedicated change node.
	 */
	private void updateDedicatedThreadPool(Map<String, Modify> dedicatedChanges, DedicatedPoolType resultDedicatedType, ConfigurationChange dedicatedChange) {
		for (String query : dedicatedQueries) {
			Modify modify = dedicatedChanges.get(query);
			if (modify == null) continue;
			if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
				logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify);
			}
			
			ConfigurationChange childChange = getObserverChildConfigurationChange(dedicatedChange, query);
			if (query.equals("min")) {
				Integer value = (Integer) modify.getNewValue();
				// min becomes the core size and max the maximum, as in the system pool observer.
				currentThreadPool.setCorePoolSize(value);
				resultDedicatedType.setMin(value);
				activate(modify, childChange);
			} else if (query.equals("max")) {
				Integer value = (Integer) modify.getNewValue();
				currentThreadPool.setMaximumPoolSize(value);
				resultDedicatedType.setMax(value);
				activate(modify, childChange);
			} else if (query.equals("keepAliveTime")) {
				Long value = (Long) modify.getNewValue();
				currentThreadPool.setKeepAliveTime(value, TimeUnit.MILLISECONDS);
				resultDedicatedType.setKeepAliveTime(value);
				activate(modify, childChange);
			} else if (query.equals("queueSize")) {
				if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
					logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
				}
				pending(modify, childChange);
			} else if (query.equals("stuckThreadHandling")) {
				// A stuck-handling element missing from the result is created with defaults, so
				// the sub-field setters below have a target.
				StuckThreadHandlingType resultStuckHandlingType = resultDedicatedType.getStuckThreadHandling();
				if (resultStuckHandlingType == null) {
					resultStuckHandlingType = createDefaultStuckThreadHandling();
					resultDedicatedType.setStuckThreadHandling(resultStuckHandlingType);
				}
				
				StuckThreadHandlingType currentStuckHandlingType = (StuckThreadHandlingType)modify.getOldValue();
				// Starts from the old settings, or from the defaults when there were none; changed
				// sub-fields override them, and a deleted sub-field reverts to its default.
				Long maxTime = currentStuckHandlingType != null ? currentStuckHandlingType.getMaxStuckThreadTime() : resultStuckHandlingType.getDefaultMaxStuckThreadTime();
				ActionOnStuckThreadType action = currentStuckHandlingType != null ? currentStuckHandlingType.getActionOnStuckThread() : resultStuckHandlingType.getDefaultActionOnStuckThread();
				Long stuckThreadCheckPeriod = currentStuckHandlingType != null ? currentStuckHandlingType.getStuckThreadCheckPeriod() : resultStuckHandlingType.getDefaultStuckThreadCheckPeriod();
				 
				Map<String, Modify> stuckHandlingChanges = trackingChanges(modify.getOldValue(), modify.getNewValue(), QueryFactory.STUCK_THREAD_HANDLING_SUBS);
				
				Modify modify1 = stuckHandlingChanges.get("maxStuckThreadTime");
				if (modify1 != null) {
					if (modify1 instanceof Delete) {
						maxTime = resultStuckHandlingType.getDefaultMaxStuckThreadTime();
					} else {
						maxTime = (Long) modify1.getNewValue();
					}
					resultStuckHandlingType.setMaxStuckThreadTime(maxTime);
					ConfigurationChange aChange = getObserverChildConfigurationChange(childChange, "maxStuckThreadTime");
					activate(modify1, aChange);
				}
				Modify modify2 = stuckHandlingChanges.get("actionOnStuckThread");
				if (modify2 != null) {
					if (modify2 instanceof Delete) {
						action = resultStuckHandlingType.getDefaultActionOnStuckThread();
					} else {
						action = (ActionOnStuckThreadType) modify2.getNewValue();
					}
					resultStuckHandlingType.setActionOnStuckThread(action);
					ConfigurationChange aChange = getObserverChildConfigurationChange(childChange, "actionOnStuckThread");
					activate(modify2, aChange);
				}
				Modify modify3 = stuckHandlingChanges.get("stuckThreadCheckPeriod");
				if (modify3 != null) {
					if (modify3 instanceof Delete) {
						stuckThreadCheckPeriod = resultStuckHandlingType.getDefaultStuckThreadCheckPeriod();
					} else {
						stuckThreadCheckPeriod = (Long) modify3.getNewValue();
					}
					resultStuckHandlingType.setStuckThreadCheckPeriod(stuckThreadCheckPeriod);
					ConfigurationChange aChange = getObserverChildConfigurationChange(childChange, "stuckThreadCheckPeriod");
					activate(modify3, aChange);
				}
				// The checker restarts only when at least one stuck-handling sub-field changed;
				// otherwise neither the pool nor the child change values are touched.
				if (modify1 != null || modify2 != null || modify3 != null) {
					currentThreadPool.startStuckThreadChecker(maxTime, ThreadPoolingDescriptorJaxbHelper.getStuckActionType(action), stuckThreadCheckPeriod);
					childChange.setValues(modify.getOldValue(), modify.getNewValue(), resultDedicatedType.getStuckThreadHandling());
				}
			}
		}
	}

	private void replaceNewThreadPool(TmConfigType resultJaxb, ThreadPoolingType newThreadPoolingType) {
	}
}
