/*
 * Tags this IPC service S4 and names Service3, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service4 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S4";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service3.class;
    }
}
