/*
 * Applies live edits of the transaction manager configuration. update diffs the old and new
 * elements over the transaction-manager sub-queries and ignores adding or removing the whole
 * element. automaticRecovery starts or stops the automated transaction recovery service. pooling
 * is handed to a ThreadPoolingTypeObserver bound to the transaction manager's thread pool, and any
 * other field is recorded as pending. Accepted values go into a result element that is set back
 * onto the server element.
 */
package jeus.server.config;

import java.util.Map;

import jeus.server.AutomatedTransactionRecoveryService;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.transaction.TMService;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;
import jeus.xml.binding.jeusDD.TmConfigType;

public class TmConfigTypeObserver extends AbstractModifyObserver implements Observer<TmConfigType> {

	public TmConfigTypeObserver() {
		query = "tmConfig";
		queries = QueryFactory.TM_SUBS;
	}

	@Override
	public void update(Observable observable, TmConfigType oldValue, TmConfigType newValue) {
		Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

		Modify rootChange = changes.get("_this_");
		if (rootChange instanceof Add || rootChange instanceof Delete) return;
		ServerType serverType = (ServerType) Utils.read(observable.getRootObject(), getServerQuery());
		TmConfigType resultJaxb = (TmConfigType) Utils.read(observable.getRootObject(), getQuery());
		// When the configuration tree has no transaction-manager element, a fresh one is created
		// for accepted values; the setTmConfig calls below attach it to the server element.
		if(resultJaxb == null) resultJaxb = objectFactory.createTmConfigType();

		ConfigurationChange tmConfig = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

		for (String query : getQueries()) {
			Modify modify = changes.get(query);
			if (modify == null) continue;
			if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
				logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify);
			}
			ConfigurationChange childChange = getObserverChildConfigurationChange(tmConfig, query);

			if (query.equals("automaticRecovery")) {
				Boolean newBoolean = (Boolean) modify.getNewValue();
				AutomatedTransactionRecoveryService automatedTxRecoveryService = AutomatedTransactionRecoveryService.getInstance();
				// A null new value is not acted on and stays pending.
				if (newBoolean == null) {
					pending(modify, childChange);
				} else if (newBoolean) {
					automatedTxRecoveryService.startService(serverName, null);
					// Success is judged by the service state after the call, not by startService
					// itself; a service that did not start leaves the change pending.
					if (automatedTxRecoveryService.isStarted()) {
						activate(modify, childChange);
					} else {
						if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
							logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
									"Starting the automated transaction recovery service failed.");
						}
						pending(modify, childChange);
					}
				} else {
					automatedTxRecoveryService.stopService();
					// Likewise, a service still running after stopService leaves the change
					// pending.
					if (!automatedTxRecoveryService.isStarted()) {
						activate(modify, childChange);
					} else {
						if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
							logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
									"Stopping the automated transaction recovery service failed.");
						}
						pending(modify, childChange);
					}
				}
				// The new value is written to the result and the server element even when the
				// change stayed pending.
				resultJaxb.setAutomaticRecovery(newBoolean);
				serverType.setTmConfig(resultJaxb);
			} else if (query.equals("pooling")) {
				// A pooling observer is built per change with tmConfig as parent, so its query is
				// that change's query plus pooling. It returns null when the change stays pending,
				// and the result element is then left untouched.
				ThreadPoolingType resultThreadPoolingType = new ThreadPoolingTypeObserver(tmConfig, TMService.getTMThreadPool()).update(observable, modify);
				if (resultThreadPoolingType != null) {
					resultJaxb.setPooling(resultThreadPoolingType);
					serverType.setTmConfig(resultJaxb);
				}
			} else {
				// Every other transaction-manager field is only logged and recorded as pending.
				if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
					logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
				}
				pending(modify, childChange);
			}
		}
	}
}
