// Stand-in for Xiaomi's game center SDK (sign-in and billing are not rebuilt): see MiCommplatform.
package com.xiaomi.gamecenter.sdk;

public interface OnInitProcessListener {

    void finishInitProcess(int code, String message);
}
