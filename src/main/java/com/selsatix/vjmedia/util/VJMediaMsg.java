/*
 * Codes placed in Message.what for Handler traffic; VersionDetection sends UPDATE_MSG_ASK, and
 * each code must stay distinct from the others.
 */
package com.selsatix.vjmedia.util;

public class VJMediaMsg {
	static public final int PLAYER_MSG_ACTION = 1001;
	static public final int PLAYER_MSG_JS	=	1002;
	static public final int UPDATE_MSG_ASK = 1020;
	static public final int EPG_MSG_EXIT	= 1010;
	static public final int EPG_MSG_SETTINGS = 1030;
	static public final int EPG_MSG_BUFFER_TIMEOUT = 1040;
}
