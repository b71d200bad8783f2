/*
 * Tags this IPC service S6 and names Service5, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service6 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S6";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service5.class;
    }
}
