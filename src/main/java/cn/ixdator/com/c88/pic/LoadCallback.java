/*
 * Status codes and the one method through which ImageLoader reports each load.
 */
package cn.ixdator.com.c88.pic;

/** Receives a picture that ImageLoader has loaded; obj is the Bitmap on LOAD_SUCCESS. */
public interface LoadCallback {
	int LOAD_SUCCESS = 0;
	int LOAD_FAILED = 1;

	/**
	 * obj is null whenever status is LOAD_FAILED.
	 */
	void result(int status, String url, Object obj);
}
