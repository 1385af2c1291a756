package jeus.ejb.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The interceptors bound to the module, a bean class or a method, in order, and whether the
 * binding excludes the default or class interceptors or gives the whole order.
 */
public class InterceptorBindingInfo {
	private final List<InterceptorInfo> interceptors = new ArrayList<InterceptorInfo>();
	private boolean fullOrder;
	private boolean excludeDefaultInterceptors;
	private boolean excludeClassInterceptors;

	public void addInterceptor(InterceptorInfo info) {
		if (!interceptors.contains(info)) {
			interceptors.add(info);
		}
	}

	public void resetInterceptorList() {
		interceptors.clear();
	}

	public List<InterceptorInfo> getInterceptorList() {
		return interceptors;
	}

	public boolean isFullOrder() {
		return fullOrder;
	}

	public void setFullOrder(boolean fullOrder) {
		this.fullOrder = fullOrder;
	}

	public boolean isExcludeDefaultInterceptors() {
		return excludeDefaultInterceptors;
	}

	public void setExcludeDefaultInterceptors(boolean exclude) {
		this.excludeDefaultInterceptors = exclude;
	}

	public boolean isExcludeClassInterceptors() {
		return excludeClassInterceptors;
	}

	public void setExcludeClassInterceptors(boolean exclude) {
		this.excludeClassInterceptors = exclude;
	}
}
