// Stand-in for the Baidu navigation SDK (can't be had here): holds the engine start-up callback type.
package com.baidu.navisdk;

public class BNaviEngineManager {
	public interface NaviEngineInitListener {
		void engineInitSuccess();

		void engineInitStart();

		void engineInitFail();
	}
}
