/*
 * Supplies a null SocketAddress, so ChangeRequestModule binds the request's remote peer to null.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.inject.Provider;

import java.net.SocketAddress;

public class NullSocketProvider implements Provider<SocketAddress> {
    @Override
    public SocketAddress get() {
        return null;
    }
}
