/*
 * Tags this IPC service S1 and names Service0, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service1 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S1";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service0.class;
    }
}
