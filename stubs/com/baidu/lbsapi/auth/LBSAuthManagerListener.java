// Stand-in for the Baidu LBS key check (can't be had here): told the licence server's answer (status 0 = accepted).
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {
	void onAuthResult(int status, String msg);
}
