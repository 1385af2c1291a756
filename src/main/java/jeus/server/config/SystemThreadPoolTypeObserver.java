/*
 * Applies live edits of the system thread pool configuration to the running system pool and to the
 * configuration tree read back from the observable. update diffs the old and new elements over the
 * thread-pool sub-queries and skips adding or removing the whole element. For each changed field
 * it sets the pool, copies the value into the result element and records the outcome on a child
 * change node under one parent change. queueSize is only recorded as pending. A
 * stuck-thread-handling change merges old values, defaults and per-field edits, then restarts the
 * pool's stuck-thread checker with the merged settings.
 */
package jeus.server.config;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import jeus.descriptor.bind.ThreadPoolingDescriptorJaxbHelper;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.ManagedThreadPoolImpl;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ActionOnStuckThreadType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.SystemThreadPoolType;

public class SystemThreadPoolTypeObserver extends AbstractModifyObserver implements Observer<SystemThreadPoolType> {
	/**
	 * Captured once in the constructor from the factory and reused by every update.
	 */
	protected ManagedThreadPoolImpl currentSystemThreadPool;
	
	public SystemThreadPoolTypeObserver() {
		query = "systemThreadPool";
		queries = QueryFactory.TP_SUBS;
		currentSystemThreadPool = (ManagedThreadPoolImpl)ManagedThreadPoolFactory.getSystemManagedThreadPool();
	}

	@Override
	public void update(Observable observable, SystemThreadPoolType oldValue, SystemThreadPoolType newValue) {
		Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

		Modify rootChange = changes.get("_this_");
		// Adding or removing the whole element is not applied at runtime; only field-level
		// modifications below reach the running pool.
		if (rootChange instanceof Add || rootChange instanceof Delete) return;
		// The result element is the configuration node at this query, so the setters below write
		// accepted values into the configuration tree.
		SystemThreadPoolType resultJaxb = (SystemThreadPoolType) Utils.read(observable.getRootObject(), getQuery());

		ConfigurationChange threadPoolChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

		// Iterates in the fixed order of the query list, not map order, so changes are applied and
		// logged in a stable sequence.
		for (String query : getQueries()) {
			Modify modify = changes.get(query);
			if (modify == null) continue;
			if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
				logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify);
			}
			ConfigurationChange childChange = getObserverChildConfigurationChange(threadPoolChange, query);

			if (query.equals("min")) {
				Integer value = (Integer) modify.getNewValue();
				// min maps to the core pool size; the result element mirrors the value so
				// configuration and pool agree.
				currentSystemThreadPool.setCorePoolSize(value);
				resultJaxb.setMin(value);
				activate(modify, childChange);
			} else if (query.equals("max")) {
				Integer value = (Integer) modify.getNewValue();
				currentSystemThreadPool.setMaximumPoolSize(value);
				resultJaxb.setMax(value);
				activate(modify, childChange);
			} else if (query.equals("keepAliveTime")) {
				Long value = (Long) modify.getNewValue();
				// keepAliveTime is passed to the pool as milliseconds.
				currentSystemThreadPool.setKeepAliveTime(value, TimeUnit.MILLISECONDS);
				resultJaxb.setKeepAliveTime(value);
				activate(modify, childChange);
			} else if (query.equals("queueSize")) {
				// The queue size is not changed on the running pool; the change is only recorded
				// as pending.
				pending(modify, childChange);
			} else if (query.equals("stuckThreadHandling")) {
				StuckThreadHandlingType currentStuckHandlingType = (StuckThreadHandlingType)modify.getOldValue();
				// Without a result stuck-handling element, one is created with default values, as
				// the dedicated pools do. Without an old value, the defaults seed the checker.
				StuckThreadHandlingType resultStuckHandlingType = resultJaxb.getStuckThreadHandling();
				if (resultStuckHandlingType == null) {
					resultStuckHandlingType = createDefaultStuckThreadHandling();
					resultJaxb.setStuckThreadHandling(resultStuckHandlingType);
				}
				// Starting values come from the old element when one existed, otherwise from the
				// defaults, and each changed sub-field below overrides its own value. Example: an
				// old maxStuckThreadTime of 600000 with only the check period edited keeps 600000
				// and uses the new period.
				Long maxTime = currentStuckHandlingType != null ? currentStuckHandlingType.getMaxStuckThreadTime() : resultStuckHandlingType.getDefaultMaxStuckThreadTime();
				ActionOnStuckThreadType action = currentStuckHandlingType != null ? currentStuckHandlingType.getActionOnStuckThread() : resultStuckHandlingType.getDefaultActionOnStuckThread();
				Long stuckThreadCheckPeriod = currentStuckHandlingType != null ? currentStuckHandlingType.getStuckThreadCheckPeriod() : resultStuckHandlingType.getDefaultStuckThreadCheckPeriod();
				 
				// Diffs the old and new stuck-handling elements one level deeper, so only the
				// sub-fields that differ appear in the map.
				Map<String, Modify> stuckHandlingChanges = trackingChanges(currentStuckHandlingType, modify.getNewValue(), QueryFactory.STUCK_THREAD_HANDLING_SUBS);
				
				Modify modify1 = stuckHandlingChanges.get("maxStuckThreadTime");
				if (modify1 != null) {
					if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
						logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify1);
					}
					// A deleted sub-field falls back to its default instead of keeping the old
					// value; getStuckThreadHandling is non-null here because of the creation step
					// above.
					maxTime = modify1 instanceof Delete ? resultStuckHandlingType.getDefaultMaxStuckThreadTime() : (Long) modify1.getNewValue();
					resultJaxb.getStuckThreadHandling().setMaxStuckThreadTime(maxTime);
					ConfigurationChange aChange = getObserverChildConfigurationChange(childChange, "maxStuckThreadTime");
					activate(modify1, aChange);
				}
				Modify modify2 = stuckHandlingChanges.get("actionOnStuckThread");
				if (modify2 != null) {
					if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
						logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify2);
					}
					action = modify2 instanceof Delete ? resultStuckHandlingType.getDefaultActionOnStuckThread() : (ActionOnStuckThreadType) modify2.getNewValue();
					resultJaxb.getStuckThreadHandling().setActionOnStuckThread(action);
					ConfigurationChange aChange = getObserverChildConfigurationChange(childChange, "actionOnStuckThread");
					// Marked activated with the old value and the resolved action as both new and
					// result value, so a deletion records the default that took effect.
					aChange.setActivated();
					ActionOnStuckThreadType old = (ActionOnStuckThreadType) modify2.getOldValue();
					aChange.setValues(old, action, action);
					
				}
				Modify modify3 = stuckHandlingChanges.get("stuckThreadCheckPeriod");
				if (modify3 != null) {
					// Same rule as above: deleting the period restores the default period.
					stuckThreadCheckPeriod = modify3 instanceof Delete ? resultStuckHandlingType.getDefaultStuckThreadCheckPeriod() : (Long) modify3.getNewValue();
					resultJaxb.getStuckThreadHandling().setStuckThreadCheckPeriod(stuckThreadCheckPeriod);
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(childChange, "stuckThreadCheckPeriod");
					activate(modify3, configurationChange);
				}
				childChange.setValues(currentStuckHandlingType, modify.getNewValue(), resultJaxb.getStuckThreadHandling());
				// The checker restarts whenever the stuck-handling element changed, even if no
				// sub-field differed. It uses the merged time, action and period, and the action
				// enum is first converted to the pool's own action type.
				currentSystemThreadPool.startStuckThreadChecker(maxTime, ThreadPoolingDescriptorJaxbHelper.getStuckActionType(action), stuckThreadCheckPeriod);
			}
		}
	}
}
