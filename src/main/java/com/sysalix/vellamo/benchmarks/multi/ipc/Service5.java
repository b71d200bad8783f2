/*
 * Tags this IPC service S5 and names Service4, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service5 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S5";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service4.class;
    }
}
