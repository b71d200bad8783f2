/*
 * Tags this IPC service S2 and names Service1, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service2 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S2";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service1.class;
    }
}
