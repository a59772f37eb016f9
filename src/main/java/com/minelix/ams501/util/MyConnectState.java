/*
 * Translates an Android Wi-Fi SupplicantState into the class's own State enum, storing the result
 * in the public connectState field at construction. Most supplicant values map to the constant of
 * the same name. COMPLETED becomes CONNECTED, and null or anything unmatched becomes UNKNOWN.
 */
package com.minelix.ams501.util;

import android.annotation.SuppressLint;
import android.net.wifi.SupplicantState;

@SuppressLint("NewApi")
public class MyConnectState {
	/**
	 * This constructor never produces several of these constants, such as IDLE, CONNECTING and
	 * CAPTIVE_PORTAL_CHECK.
	 */
	public static enum State {
			UNKNOWN,
			IDLE,
			SCANNING,
			CONNECTING,
			AUTHENTICATING,
			OBTAINING_IPADDR,
			CONNECTED,
			SUSPENDED,
			DISCONNECTING,
			DISCONNECTED,
			FAILED,
			BLOCKED,
			VERIFYING_POOR_LINK,
			CAPTIVE_PORTAL_CHECK,
			INTERFACE_DISABLED,
			INACTIVE,
			ASSOCIATING,
			ASSOCIATED,
			FOUR_WAY_HANDSHAKE,
			GROUP_HANDSHAKE,
			DORMANT,
			UNINITIALIZED,
			INVALID
	}
	public State connectState; // 保存映射后的当前连接状态
	public MyConnectState(SupplicantState state) {
		if (state != null) {
			switch(state) {
				case DISCONNECTED:
					this.connectState = State.DISCONNECTED;
					break;
				case INTERFACE_DISABLED:
					this.connectState = State.INTERFACE_DISABLED;
					break;
				case INACTIVE:
					this.connectState = State.INACTIVE;
					break;
				case SCANNING:
					this.connectState = State.SCANNING;
					break;
				case AUTHENTICATING:
					this.connectState = State.AUTHENTICATING;
					break;
				case ASSOCIATING:
					this.connectState = State.ASSOCIATING;
					break;
				case ASSOCIATED:
					this.connectState = State.ASSOCIATED;
					break;
				case FOUR_WAY_HANDSHAKE:
					this.connectState = State.FOUR_WAY_HANDSHAKE;
					break;
				case GROUP_HANDSHAKE:
					this.connectState = State.GROUP_HANDSHAKE;
					break;
				// The only renamed mapping: COMPLETED is reported as CONNECTED.
				case COMPLETED:
					this.connectState = State.CONNECTED;
					break;
				case DORMANT:
					this.connectState = State.DORMANT;
					break;
				case UNINITIALIZED:
					this.connectState = State.UNINITIALIZED;
					break;
				case INVALID:
					this.connectState = State.INVALID;
					break;
				// Any value without a case above falls back to UNKNOWN.
				default:
					this.connectState = State.UNKNOWN;
					break;
			}
		} else {
			this.connectState = State.UNKNOWN;
		}
	}
	
}
