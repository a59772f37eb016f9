/*
 * Callback interface through which a caller supplies the SocketFactory to use.
 */
package com.minelix.library.mpd;

import javax.net.SocketFactory;

public interface OnGetSocketFactoryListener {
    SocketFactory onGetSocketFactory();
}
