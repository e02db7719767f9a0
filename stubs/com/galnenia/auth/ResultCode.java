// A stand-in for the Galnenia sign-in SDK (com.galnenia.auth), which can't be had here: the result
// of a sign-in, whose name the plug-in sends to Unity.
package com.galnenia.auth;

public enum ResultCode {
	SUCCESS
}
