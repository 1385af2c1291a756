package jeus.ejb.jobs;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/** A singleton created when the jar is deployed, after the one it depends on. */
@Singleton
@Startup
@DependsOn("CounterBean")
public class StartupBean {
	@PostConstruct
	void init() {
		CounterBean.created.add("startup");
	}
}
