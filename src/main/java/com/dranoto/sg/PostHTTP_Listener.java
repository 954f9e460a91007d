package com.dranoto.sg;

/** Receives the answer of an HTTP post. */
public interface PostHTTP_Listener {
	void onPostHTTPUrl(String return_info);
}
