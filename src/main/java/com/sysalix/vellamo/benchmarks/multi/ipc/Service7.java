/*
 * Tags this IPC service S7 and names Service6, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service7 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S7";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service6.class;
    }
}
