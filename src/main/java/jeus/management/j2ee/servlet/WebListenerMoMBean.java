/*
 * Declares the JMX management interface for a web listener. Clients can read its thread pool
 * ObjectNames, type, port and SSL flag, and can read and set its read, reconnect and post-data
 * timeouts. A single pool's ObjectName can be looked up by its id. The constants hold the
 * listener's J2EE and JEUS type names and the parent key names, WebEngine and then J2EEServer.
 */
package jeus.management.j2ee.servlet;

import javax.management.Description;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.StateManageable;

public interface  WebListenerMoMBean extends J2EEManagedObjectMBean, StateManageable {
	String J2EE_TYPE = "JeusService";
	String JEUS_TYPE = "WebListener";
    String [] parentKeyMap = new String[] { "WebEngine", "J2EEServer" };

    public @Description("해당 리스너에 속한 쓰레드 풀의 ObjectName String")
	String[] getThreadPools() throws Exception;
    
    public @Description("해당 리스너의 종류")
	String getType() throws Exception;
    
    public @Description("해당 리스너가 요청을 받아들이는 포트")
    int getPort() throws Exception;
    
    public @Description("해당 리스너의 SSL을 지원 여부")
    boolean isSecure();
    
    public @Description("중앙 세션 서버와 웹 컨테이너 서블릿 엔진 사이의 통신에의 응답 타임아웃")
    void setreadTimeout(@Description("타임아웃 시간") int timeout);

    public @Description("중앙 세션 서버와 웹 컨테이너 서블릿 엔진 사이의 통신에의 응답 타임아웃")
    int getreadTimeout();
    
    /**
     * Unlike the read and post-data timeout setters, this setter takes a long, matching
     * getreconnectTimeout, and carries no description of its own.
     */
    public void setreconnectTimeout(long timeout);
    
    public @Description("WebtoB 서버와 WebtoB 리스너 사이의 재연결 타임아웃")
    long getreconnectTimeout();
    
    public @Description("웹 서버 혹은 웹 클라이언트로부터 post-data를 읽어올 때의 타임아웃")
    void setpostdataReadTimeout(@Description("타임아웃 시간") int timeout);

    public @Description("웹 서버 혹은 웹 클라이언트로부터 post-data를 읽어올 때의 타임아웃")
    int getpostdataReadTimeout();
    
    public @Description("리스너에서 쓰레드 풀의 아이디에 해당하는 쓰레드 풀의 ObjectName")
    ObjectName getPoolByName(@Description("쓰레드 풀 아이디") String poolId);
}
