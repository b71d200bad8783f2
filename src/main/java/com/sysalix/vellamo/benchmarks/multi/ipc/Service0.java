/*
 * Tags this IPC service S0 and, unlike Service1 to Service7, returns null as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service0 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S0";
    }

    @Override public Class<?> getServiceClass()
    {
        return null;
    }
}
