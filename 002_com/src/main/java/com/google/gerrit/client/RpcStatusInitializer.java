/*
 * Creates the shared RpcStatus instance and registers it for both RPC start and RPC completion
 * events.
 */
package com.google.gerrit.client;

import com.google.gwtjsonrpc.client.JsonUtil;

/** Initialize the {@link RpcStatus} indicator */
public class RpcStatusInitializer {
	public static void init() {
		RpcStatus.INSTANCE = new RpcStatus();
	    JsonUtil.addRpcStartHandler(RpcStatus.INSTANCE);
	    JsonUtil.addRpcCompleteHandler(RpcStatus.INSTANCE);
	}
}
