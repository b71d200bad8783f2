/*
 * Tags this IPC service S3 and names Service2, one step down, as its service class.
 */
package com.sysalix.vellamo.benchmarks.multi.ipc;

public class Service3 extends ServiceN
{
    @Override public String getServiceTag()
    {
        return "S3";
    }
    
    @Override public Class<?> getServiceClass()
    {
        return Service2.class;
    }
}
