// Stand-in for the Huawei car SDK (not served by any registry): the car's service is not running.
package com.huawei.hicarsdk.exception;

public class RemoteServiceNotRunning extends Exception {
}
