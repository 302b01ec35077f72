/*
 * Stand-in for the WeChat Open SDK's internal com.tencent.mm.opensdk.a.j, which no served SDK
 * ships: the ThreadFactory of i's single store worker. A daemon thread, so a pending store task
 * never keeps the process alive.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

final class j implements ThreadFactory {
    j() {
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "MicroMsg.SDK.PayReportStore");
        t.setDaemon(true);
        return t;
    }
}
