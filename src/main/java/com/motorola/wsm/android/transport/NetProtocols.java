/*
 * Transport protocols a connection or a SIP Via can name.
 */
package com.motorola.wsm.android.transport;

public enum NetProtocols {
	UDP, TCP, TLS
}
