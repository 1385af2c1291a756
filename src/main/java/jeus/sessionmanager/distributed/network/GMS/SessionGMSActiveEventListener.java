package jeus.sessionmanager.distributed.network.GMS;

/**
 * (원격) 서버의 세션 매니저 Active 여부가 변경됐을때 생성된 이벤트를 전달받기 위해서 사용하는
 * 리스너.
 */

public interface SessionGMSActiveEventListener {
	
	public void onSessionManagerReady(String serverName);
	
	/**
	 * Called instead of onSessionManagerReady when the server returns after a failure or stop.
	 */
	public void onSessionManagerReconnect(String serverName);
	
	public void onSessionManagerDown(String serverName);
}
