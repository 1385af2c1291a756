/*
 * Declares the JMX contract for a web engine. It covers listing and looking up its session
 * containers, contexts, context groups and listeners; controlling their lifecycle by name; tuning
 * its check intervals and session timeout; and a few diagnostic operations. It carries statistics
 * through StatisticsProvider. Most control operations take a name and report success as a boolean.
 */
package jeus.management.j2ee.servlet;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.Description;
import javax.management.ObjectName;

import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.StatisticsProvider;
import jeus.util.JeusException;

public interface WebEngineMoMBean extends J2EEManagedObjectMBean,
        StatisticsProvider {

    /**
     * Registration type constants, matching the pattern SessionContainerMo uses when it calls
     * createMBean.
     */
    String J2EE_TYPE = "JeusService";

    String JEUS_TYPE = "WebEngine";

    /**
     * A web engine's only parent key is the server, one level above the session containers, whose
     * key map begins with WebEngine.
     */
    String[] parentKeyMap = {"J2EEServer"};

    /**
     * Returns a String array containing the names of the SessionContainers
     * attached to the WebEngine.
     *
     * @return SessionContainers names
     * @throws Exception
     */
    String[] getSessionContainers() throws Exception;

    String getConfigInfo();

    String getSessionConfigInfo();

    boolean getServerStatus();

    /**
     * The context group operations take a group name, while the context operations further down
     * take a context name.
     */
    boolean suspendContextGroup(String ContextGroupName);

    boolean resumeContextGroup(String ContextGroupName);

    boolean restartContextGroup(String ContextGroupName);

    boolean terminateContextGroup(String ContextGroupName);

    boolean clearStatContextGroup(String ContextGroupName);

    /**
     * Each check interval has a paired setter and getter taking and returning a long.
     */
    @Description("작업 쓰레드 풀 내의 각 작업 쓰레드의 상태를 점검하기 위한 시간 간력")
    void setcheckThreadPool(
            @Description("점검 시간 간격") long time);

    @Description("작업 쓰레드 풀 내의 각 작업 쓰레드의 상태를 점검하기 위한 시간 간력")
    long getcheckThreadPool();

    @Description("클래스 리로딩 상태를 점검하기 위한 시간 간격")
    void setcheckClassReload(
            @Description("점검 시간 간격") long time);

    @Description("클래스 리로딩 상태를 점검하기 위한 시간 간격")
    long getcheckClassReload();

    @Description("세션의 타임아웃 상태를 점검하기 위한 시간 간격")
    void setcheckSession(
            @Description("점검 시간 간격") long time);

    @Description("세션의 타임아웃 상태를 점검하기 위한 시간 간격")
    long getcheckSession();

    @Description("deploy된 모든 Context의 이름")
    String[] getWebModules() throws Exception;

    @Description("모든 listener의 이름")
    String[] getWebListeners() throws Exception;

    /**
     * The no-argument reload has no checked exception, while reloadContext can throw
     * JeusException.
     */
    boolean reload();

    boolean reloadContext(String ContextName) throws JeusException;

    boolean suspendContext(String ContextName);

    boolean resumeContext(String ContextName);

    boolean terminateContext(String ContextName);

    @Description("context에 등록된 모든 servlet의 total request count값을 초기화 한다.")
    boolean clearStatContext(
            @Description("control하고자 하는 context의 context 이름") String ContextName);

    @Description("context에 등록된 모든 servlet의 total request count값을 초기화 한다.")
    boolean clearStatContexts();

    boolean restartContext(String ContextName);

    boolean suspendWebtobListener(String listenerId) throws JeusException;

    boolean resumeWebtobListener(String listenerId);

    /**
     * The two lookups return ObjectNames, so a caller can then reach the listener or context MBean
     * through the server.
     */
    ObjectName getListenerByName(String name);

    ObjectName getContextByName(String name);

    @Description("해당 WebEngine내에 session-config에 정의된 timeout값 정보")
    void setSessionTimeout(
            @Description("session validation timeout값") String timeout);

    @Description("해당 WebEngine내에 session-config에 정의된 timeout값 정보")
    String getSessionTimeout();

    @Description("해당 WebEngine내에 특정 listenerId로 webtob listener가 존재하는 경우 특정 webtob server로의 takeover를 수행한다.")
    boolean webtobFailback(
            @Description("webtob listener id값") String listenerId,
            @Description("webtob server index값(index - main:0, backup1:1, bakcup2:2,...)") String serverIndex);

    String[] getContextGroups();

    ObjectName getContextGroup(String contextGroupName);

    /**
     * A separate list from getContextGroups, for groups that have been destroyed.
     */
    String[] getDestroyedGroups();

    String[] getWebtConnectionGroup();
    
    Vector<String> getContextGroupNames();
    
    /**
     * Takes a context name and a URL pattern and returns a list of strings; it can throw
     * JeusException.
     */
    List<String> getRequestProcessingFlow(String contextName, String urlPattern) throws JeusException;
    
    /**
     * Returns a String-to-String map and can throw JeusManagementException.
     */
    Map<String, String> precompileJsps(String serverName, String jspDir, String compileOption) throws JeusManagementException;    
}
